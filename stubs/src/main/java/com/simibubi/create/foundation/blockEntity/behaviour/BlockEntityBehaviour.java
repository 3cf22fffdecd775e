// Stand-in for Create: a part of a smart block entity's logic and data, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity be) {
        this.blockEntity = be;
    }

    public abstract BehaviourType<?> getType();

    /** The behaviour of the type on a smart block entity, or null. */
    public static <T extends BlockEntityBehaviour> T get(net.minecraft.world.level.block.entity.BlockEntity be, BehaviourType<T> type) {
        return be instanceof SmartBlockEntity smart ? smart.getBehaviour(type) : null;
    }

    public static <T extends BlockEntityBehaviour> T get(net.minecraft.world.level.BlockGetter level, BlockPos pos, BehaviourType<T> type) {
        return get(level.getBlockEntity(pos), type);
    }

    public void initialize() {
    }

    public void tick() {
    }

    public void remove() {
    }

    public void destroy() {
    }

    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public BlockPos getPos() {
        return blockEntity.getBlockPos();
    }

    public Level getWorld() {
        return blockEntity.getLevel();
    }
}
