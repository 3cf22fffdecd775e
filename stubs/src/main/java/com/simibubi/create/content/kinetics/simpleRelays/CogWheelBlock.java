// Stand-in for Create: a cogwheel, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class CogWheelBlock extends RotatedPillarKineticBlock {
    public CogWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
