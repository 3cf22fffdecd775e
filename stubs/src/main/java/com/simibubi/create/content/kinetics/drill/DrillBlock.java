// Stand-in for Create: the mechanical drill, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.drill;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DrillBlock extends DirectionalKineticBlock {
    public DrillBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
