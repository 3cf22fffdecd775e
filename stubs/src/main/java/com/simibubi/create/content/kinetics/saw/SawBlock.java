// Stand-in for Create: the mechanical saw, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SawBlock extends DirectionalKineticBlock {
    public SawBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
