// Stand-in for Create: the mechanical pump, written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PumpBlock extends DirectionalKineticBlock {
    public PumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
