// Stand-in for Create: the encased fan's block entity (a kinetic block that blows an air current), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class EncasedFanBlockEntity extends KineticBlockEntity implements IAirCurrentSource {
    public AirCurrent airCurrent = new AirCurrent(this);

    public EncasedFanBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public AirCurrent getAirCurrent() {
        return airCurrent;
    }

    @Override
    public Level getAirCurrentWorld() {
        return level;
    }

    @Override
    public BlockPos getAirCurrentPos() {
        return worldPosition;
    }

    @Override
    public Direction getAirflowOriginSide() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    /** Positive speed pushes out of the origin side, negative pulls in; none when still. */
    @Override
    public Direction getAirFlowDirection() {
        float speed = getSpeed();
        if (speed == 0) return null;
        Direction facing = getAirflowOriginSide();
        return speed > 0 ? facing : facing.getOpposite();
    }

    /** Reach grows with speed: a quarter block per rpm, up to the configured push distance. */
    @Override
    public float getMaxDistance() {
        float reach = Math.abs(getSpeed()) / 4f;
        return Math.min(reach, com.simibubi.create.infrastructure.config.AllConfigs.server().kinetics.fanPushDistance.get());
    }
}
