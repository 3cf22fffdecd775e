// Stand-in for Create: what a block on a moving contraption does when clicked, written from this project's calls; not the real API.
package com.simibubi.create.api.behaviour.interaction;

import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import net.minecraft.world.level.block.Block;

public abstract class MovingInteractionBehaviour {
    /** The behaviour each block has on a contraption. */
    public static final MountedItemStorageType.SimpleRegistry<Block, MovingInteractionBehaviour> REGISTRY =
            new MountedItemStorageType.SimpleRegistry<>();
}
