// Stand-in for Create: the basin, written from this project's calls; not the real API.
package com.simibubi.create.content.processing.basin;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BasinBlock extends Block {
    public BasinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
