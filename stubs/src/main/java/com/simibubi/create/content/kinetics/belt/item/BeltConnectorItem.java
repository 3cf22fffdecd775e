// Stand-in for Create: the belt connector, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.belt.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class BeltConnectorItem extends Item {
    public BeltConnectorItem(Item.Properties properties) {
        super(properties);
    }

    /** Plain: places no belt. */
    public static void createBelts(Level world, BlockPos start, BlockPos end) {
    }
}
