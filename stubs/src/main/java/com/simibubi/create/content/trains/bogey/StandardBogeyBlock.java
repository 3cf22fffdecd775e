// Stand-in for Create: the standard bogey, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.bogey;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StandardBogeyBlock extends AbstractBogeyBlock<AbstractBogeyBlockEntity> {
    public StandardBogeyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
