// Stand-in for Create: the depot, written from this project's calls; not the real API.
package com.simibubi.create.content.logistics.depot;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DepotBlock extends Block {
    public DepotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
