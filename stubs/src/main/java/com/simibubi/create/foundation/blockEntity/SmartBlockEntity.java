// Stand-in for Create: the base of Create's synced block entities, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Sends this block entity's data to the clients; there is no network here. */
    public void sendData() {
    }

    private final java.util.Map<com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType<?>, com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour> behaviours = new java.util.LinkedHashMap<>();

    /** Adds a behaviour under its type (the stand-in's way of what addBehaviours fills). */
    public void attachBehaviourLate(com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour behaviour) {
        behaviours.put(behaviour.getType(), behaviour);
        behaviour.initialize();
    }

    /** The behaviour of the type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour> T getBehaviour(com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    /** Marks the block entity changed and sends its data to the clients. */
    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    private boolean virtualMode;

    /** Marks the block entity as living outside a world (a preview or schematic copy). */
    public void markVirtual() {
        virtualMode = true;
    }

    public boolean isVirtual() {
        return virtualMode;
    }

    /** Writes the block entity's data; clientPacket for what the clients get. */
    protected void write(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    private int lazyTickRate = 10;
    private int lazyTickCounter;
    private boolean initialized;

    /** Runs once, on the first tick in a level. */
    public void initialize() {
        initialized = true;
    }

    /** Initializes on the first call, ticks the behaviours, and runs lazyTick every lazy tick rate ticks. */
    public void tick() {
        if (!initialized && level != null) initialize();
        for (com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour behaviour : behaviours.values()) behaviour.tick();
        if (++lazyTickCounter >= lazyTickRate) {
            lazyTickCounter = 0;
            lazyTick();
        }
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int rate) {
        this.lazyTickRate = Math.max(1, rate);
        this.lazyTickCounter = 0;
    }

    /** Called when the block entity leaves the level (removed or unloaded). */
    public void invalidate() {
        for (com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour behaviour : behaviours.values()) behaviour.remove();
    }
}
