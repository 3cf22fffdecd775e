/*
 * Base for block entities that save and sync through one pair of write and read hooks, where a
 * flag separates the client-packet form from the full save. saveAdditional, loadAdditional,
 * getUpdateTag and the packet handlers all lead into write or read, so subclasses override only
 * those two. tick runs initialize once and then lazyTick every lazyTickRate ticks. The class also
 * carries a virtual mark for client schematic previews and a reach check for players.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicPlacementScope;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Small synchronized block entity base. */
public abstract class SyncedBlockEntity extends BlockEntity {
    /**
     * Set on the first tick that has a level, so initialize runs once per instance.
     */
    private boolean initialized;
    private boolean virtual;
    private boolean chunkUnloaded;

    /**
     * Ticks between lazyTick calls. The counter starts at 0, so the first tick fires lazyTick.
     */
    protected int lazyTickRate = 10;
    protected int lazyTickCounter;

    protected SyncedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void tick() {
        if (level == null || isRemoved()) return;
        if (!initialized) {
            initialized = true;
            initialize();
        }
        // With rate 10: the first tick decrements to -1, fires and resets to 10, and the next
        // firing comes ten ticks later when the counter reaches 0.
        if (--lazyTickCounter <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
    }

    public void initialize() {
        chunkUnloaded = false;
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int rate) {
        // Clamped to at least 1, so lazyTick fires at most once per tick.
        lazyTickRate = Math.max(1, rate);
    }

    public void markVirtual() {
        virtual = true;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isChunkUnloaded() {
        return chunkUnloaded;
    }

    /**
     * Subclasses add their fields here. clientPacket is true for the update-tag form and false for
     * disk saves.
     */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.saveAdditional(tag, registries);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.loadAdditional(tag, registries);
    }

    /** Writes the non-client form of the data. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    public final void readClient(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    public final CompoundTag writeClient(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, true);
        return tag;
    }

    /**
     * Final, so every vanilla save path runs through write with clientPacket false.
     */
    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The virtual mark is set before read, so read already sees it, and canPlayerUse then
        // always allows preview entities.
        if (SchematicPlacementScope.isClientPreview(level)) markVirtual();
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client form built here is read back by handleUpdateTag and onDataPacket through
        // readClient.
        return writeClient(new CompoundTag(), registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClient(tag, registries);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        readClient(packet.getTag(), registries);
    }

    public void sendData() {
        // Runs on the server only. Flag 3 makes the level send the block update, and with it this
        // entity's update packet, to clients.
        if (level == null || level.isClientSide) return;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    public void refreshBlockState() {
        if (level != null) setBlockState(level.getBlockState(worldPosition));
    }

    public boolean canPlayerUse(Player player) {
        // Virtual entities skip the range check. Otherwise the block centre is converted through
        // WorldSpaces and must lie within 8 blocks, since 64 is the squared limit.
        if (virtual) return true;
        if (isRemoved() || level == null) return false;
        Vec3 center = WorldSpaces.toWorldPosition(this, worldPosition.getCenter());
        return WorldSpaces.distanceSquared(player.level(), player.position(), center) <= 64.0D;
    }

    public void sendToMenu(RegistryFriendlyByteBuf buffer) {
        // The menu buffer carries only the position.
        buffer.writeBlockPos(worldPosition);
    }

    /** Cleanup hook run on removal. */
    public void invalidate() {
    }

    /**
     * The chain runs destroy, then remove, then invalidate, and setRemoved also passes through
     * remove before vanilla removal.
     */
    public void remove() {
        invalidate();
    }

    public void destroy() {
        remove();
    }

    @Override
    public void setRemoved() {
        remove();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // initialize clears this flag again when the entity next initializes.
        chunkUnloaded = true;
        super.onChunkUnloaded();
    }
}
