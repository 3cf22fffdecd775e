/*
 * Exposes three private sync fields of any container menu, reached by casting the menu to this
 * interface: its data slots and the two item lists it keeps to track slot changes.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerMenu.class)
public interface TutorialMenuDataAccess {
    @Accessor("dataSlots")
    List<DataSlot> gadgetsngizmos$dataSlots();

    @Accessor("lastSlots")
    NonNullList<ItemStack> gadgetsngizmos$lastSlots();

    @Accessor("remoteSlots")
    NonNullList<ItemStack> gadgetsngizmos$remoteSlots();
}
