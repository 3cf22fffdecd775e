// Stand-in for Create: a schedule instruction or condition (its id, data and configuration widgets), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface IScheduleInput {
    ResourceLocation getId();

    CompoundTag getData();

    default void initConfigurationWidgets(ModularGuiLineBuilder builder) {
    }

    default int slotsTargeted() {
        return 0;
    }

    /** The icon and title shown for the input. */
    default net.createmod.catnip.data.Pair<net.minecraft.world.item.ItemStack, net.minecraft.network.chat.Component> getSummary() {
        return net.createmod.catnip.data.Pair.of(net.minecraft.world.item.ItemStack.EMPTY, net.minecraft.network.chat.Component.literal(String.valueOf(getId())));
    }

    /** The item in a targeted slot (stored in the data's "Items" list). */
    default net.minecraft.world.item.ItemStack getItem(int slot) {
        net.minecraft.nbt.ListTag items = getData().getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        return slot < 0 || slot >= items.size() ? net.minecraft.world.item.ItemStack.EMPTY
            : net.minecraft.world.item.ItemStack.parseOptional(net.minecraft.core.RegistryAccess.EMPTY, items.getCompound(slot));
    }

    default void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        if (slot < 0) return;
        net.minecraft.nbt.ListTag items = getData().getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        while (items.size() <= slot) items.add(new CompoundTag());
        items.set(slot, stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(net.minecraft.core.RegistryAccess.EMPTY));
        getData().put("Items", items);
    }

    /** Extra tooltip lines of a targeted slot (none by default). */
    default java.util.List<net.minecraft.network.chat.Component> getSecondLineTooltip(int slot) {
        return java.util.List.of();
    }

    /** Replaces the data with the given (the input's data tag keeps its identity). */
    default void setData(net.minecraft.core.HolderLookup.Provider registries, CompoundTag data) {
        CompoundTag own = getData();
        for (String key : java.util.List.copyOf(own.getAllKeys())) own.remove(key);
        own.merge(data);
    }
}
