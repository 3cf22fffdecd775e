// Stand-in for PowerGrid: reads a portable battery's charge, written from this project's calls; not the real API.
package org.patryk3211.powergrid.equipment.portablebattery;

import net.minecraft.world.item.ItemStack;
import org.patryk3211.powergrid.collections.ModdedDataComponents;

public final class BatteryUtils {
    private BatteryUtils() {
    }

    public static int getCurrentCharge(ItemStack stack) {
        return stack.getOrDefault(ModdedDataComponents.PORTABLE_BATTERY_CHARGE.get(), 0);
    }

    public static int getMaxCharge(ItemStack stack) {
        return stack.getItem() instanceof PortableBatteryItem battery ? battery.getMaxCharge() : 0;
    }
}
