// Stand-in for Create: a block entity of a rotating (kinetic) block, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    private boolean attached = true;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Takes the block out of its kinetic network (the stand-in keeps no networks). */
    public void detachKinetics() {
        attached = false;
    }

    public void attachKinetics() {
        attached = true;
    }

    public boolean isAttachedToKinetics() {
        return attached;
    }

    public void tick() {
    }

    /** The position of the block this one takes its rotation from, or null. */
    public BlockPos source;
    /** The id of the kinetic network the block belongs to, or null. */
    public Long network;
    public boolean updateSpeed;

    public boolean hasSource() {
        return source != null;
    }

    public void removeSource() {
        source = null;
        network = null;
    }

    /** Whether the block generates rotation itself (the stand-in's kinetic blocks do not). */
    public boolean isSource() {
        return false;
    }

    /** The speed the network gives the block (the stand-in keeps it as set). */
    public float getTheoreticalSpeed() {
        return speed;
    }
}
