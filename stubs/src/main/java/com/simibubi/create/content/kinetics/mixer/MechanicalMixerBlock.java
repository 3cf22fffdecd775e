// Stand-in for Create: the mechanical mixer, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.mixer;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MechanicalMixerBlock extends Block {
    public MechanicalMixerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
