// Stand-in for REI: entry ingredient factories, written from this project's calls; not the real API.
package me.shedaniel.rei.api.common.util;

import java.util.Arrays;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class EntryIngredients {
    private EntryIngredients() {
    }

    public static EntryIngredient of(ItemStack stack) {
        return EntryIngredient.of(EntryStacks.of(stack));
    }

    public static EntryIngredient ofIngredient(Ingredient ingredient) {
        return EntryIngredient.of(Arrays.stream(ingredient.getItems()).map(EntryStacks::of).toList());
    }
}
