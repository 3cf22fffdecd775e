// Stand-in for REI: entry stack factories, written from this project's calls; not the real API.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.world.item.ItemStack;

public final class EntryStacks {
    private EntryStacks() {
    }

    public static EntryStack<ItemStack> of(ItemStack stack) {
        return new EntryStack<>(stack.copy());
    }

    public static EntryStack<dev.architectury.fluid.FluidStack> of(dev.architectury.fluid.FluidStack stack) {
        return new EntryStack<>(stack);
    }
}
