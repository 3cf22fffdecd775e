// Stand-in for Create: the wrench, written from this project's calls; not the real API.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.item.Item;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }
}
