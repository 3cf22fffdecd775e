// Stand-in for Create: the fluid transport part of a pipe block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    /** Whether the pipe connects toward the side (the stand-in's pipes connect every way). */
    public boolean canHaveFlowToward(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction direction) {
        return true;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
