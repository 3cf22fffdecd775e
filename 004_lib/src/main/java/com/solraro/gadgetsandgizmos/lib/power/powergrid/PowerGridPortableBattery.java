/*
 * Creates PowerGrid portable battery stacks and wraps a stack's charge component as an
 * IEnergyStorage. Both public methods check PowerGridUnits.available() before reaching the nested
 * class, so the PowerGrid types named only there are resolved only when that check passes. Without
 * PowerGrid, item gives an empty stack and storage gives null.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.patryk3211.powergrid.collections.ModdedDataComponents;
import org.patryk3211.powergrid.equipment.portablebattery.BatteryUtils;
import org.patryk3211.powergrid.equipment.portablebattery.PortableBatteryItem;

/** Optional PowerGrid portable-battery item backed by Forge Energy. */
public final class PowerGridPortableBattery {
    private PowerGridPortableBattery() {
    }

    /** Returns a portable battery stack, or an empty stack without PowerGrid. */
    public static ItemStack item() {
        return PowerGridUnits.available() ? PortableBattery.item() : ItemStack.EMPTY;
    }

    /** Returns a Forge Energy view of a PowerGrid portable-battery stack. */
    public static IEnergyStorage storage(ItemStack stack) {
        return stack.isEmpty() || !PowerGridUnits.available() ? null : PortableBattery.storage(stack);
    }

    private static final class PortableBattery {
        private static ItemStack item() {
            // The item is looked up by its registry id rather than by a direct field reference.
            return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("powergrid", "portable_battery")));
        }

        private static IEnergyStorage storage(ItemStack stack) {
            // Any stack whose item is not a portable battery gets no energy view.
            if (!(stack.getItem() instanceof PortableBatteryItem))
                return null;
            // The view reads and writes the charge component on this exact stack, so a transfer
            // changes that stack in place.
            return new IEnergyStorage() {
                @Override
                public int receiveEnergy(int maximum, boolean simulate) {
                    int stored = getEnergyStored();
                    // Negative requests count as 0, and the amount is capped at free space: with
                    // max 1000, stored 800 and a request of 500, it receives 200.
                    int received = Math.min(Math.max(0, maximum), getMaxEnergyStored() - stored);
                    if (!simulate && received > 0)
                        stack.set(ModdedDataComponents.PORTABLE_BATTERY_CHARGE.get(), stored + received);
                    return received;
                }

                @Override
                public int extractEnergy(int maximum, boolean simulate) {
                    int stored = getEnergyStored();
                    // The amount is capped at the current charge: with 300 stored, a request of
                    // 500 extracts 300.
                    int extracted = Math.min(Math.max(0, maximum), stored);
                    if (!simulate && extracted > 0)
                        stack.set(ModdedDataComponents.PORTABLE_BATTERY_CHARGE.get(), stored - extracted);
                    return extracted;
                }

                @Override
                public int getEnergyStored() {
                    // Clamping keeps an out-of-range component value within zero to the maximum
                    // charge.
                    return Math.clamp(BatteryUtils.getCurrentCharge(stack), 0, getMaxEnergyStored());
                }

                @Override
                public int getMaxEnergyStored() {
                    return Math.max(0, BatteryUtils.getMaxCharge(stack));
                }

                @Override
                public boolean canExtract() {
                    return true;
                }

                @Override
                public boolean canReceive() {
                    return true;
                }
            };
        }
    }
}
