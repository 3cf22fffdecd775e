// Stand-in for PowerGrid: the portable battery item, written from this project's calls; not the real API.
package org.patryk3211.powergrid.equipment.portablebattery;

import net.minecraft.world.item.Item;

public class PortableBatteryItem extends Item {
    private final int maxCharge;

    public PortableBatteryItem(Properties properties, int maxCharge) {
        super(properties);
        this.maxCharge = maxCharge;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
