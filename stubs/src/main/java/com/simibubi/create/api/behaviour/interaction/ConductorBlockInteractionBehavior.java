// Stand-in for Create: the behaviour of a block that can conduct a train, written from this project's calls; not the real API.
package com.simibubi.create.api.behaviour.interaction;

import net.minecraft.world.level.block.state.BlockState;

public abstract class ConductorBlockInteractionBehavior extends MovingInteractionBehaviour {
    public abstract boolean isValidConductor(BlockState state);
}
