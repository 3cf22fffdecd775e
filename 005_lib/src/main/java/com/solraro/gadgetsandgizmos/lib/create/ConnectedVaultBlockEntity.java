/*
 * Item vault block entity whose multiblock membership is tracked by one global revision counter.
 * Initialize, invalidate, controller removal, multiblock updates and any read that changes
 * controller or size all bump it, and on the server they also invalidate container storage
 * networks. loadedMembers compares that counter to decide when the controller's cached member list
 * must be rebuilt by a walk over loaded neighbours. Merging is deferred: nearby controllers are
 * flagged, and updateConnectivity forms the multiblock only once every vault block in and around
 * it has a loaded block entity.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.simibubi.create.api.connectivity.ConnectivityHandler;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ConnectedVaultBlockEntity extends ItemVaultBlockEntity {
    /** Bumped whenever any vault's controller or multiblock size changes. */
    private static long membershipRevision;
    /**
     * Member list owned by the controller, or by this entity when no controller is loaded; it is
     * valid only while memberCacheRevision equals the global revision and memberCacheType matches
     * the requested class.
     */
    private List<? extends ConnectedVaultBlockEntity> memberCache = List.of();
    private long memberCacheRevision = Long.MIN_VALUE;
    private Class<?> memberCacheType;
    private int memberCacheLimit;

    public ConnectedVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(20);
        // Starts flagged; updateConnectivity clears the flag once all its loading checks pass.
        updateConnectivity = true;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Flags this and adjacent controllers so neighbouring vaults get a chance to merge with
        // the new block.
        queueNearbyControllers();
        MultiblockRenderUpdates.refresh(this);
        membershipChanged();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        membershipChanged();
    }

    @Override
    public void notifyMultiUpdated() {
        super.notifyMultiUpdated();
        membershipChanged();
    }

    @Override
    public void removeController(boolean keepContents) {
        super.removeController(keepContents);
        membershipChanged();
    }
    protected void membershipChanged() {
        // The counter is static and shared by all vaults, so any change anywhere marks every
        // cached member list stale, and lists are rebuilt on their next loadedMembers call.
        membershipRevision++;
        if (level != null && !level.isClientSide) ContainerStorageNetworks.invalidate();
    }

    public <T extends ConnectedVaultBlockEntity> List<T> loadedMembers(Class<T> type, int limit) {
        // The cache lives on the loaded controller, so members share one list; with the controller
        // unloaded each vault caches for itself.
        ConnectedVaultBlockEntity root = getControllerBE() instanceof ConnectedVaultBlockEntity loaded ? loaded : this;
        if (root.memberCacheRevision != membershipRevision || root.memberCacheType != type || root.memberCacheLimit != limit) {
            root.memberCache = root.walkMembers(type, limit);
            root.memberCacheRevision = membershipRevision;
            root.memberCacheType = type;
            root.memberCacheLimit = limit;
        }
        // Unchecked cast holds because memberCacheType was just matched to type.
        return (List<T>) root.memberCache;
    }

    /** Only follows loaded neighbors; it never loads a chunk. */
    private <T extends ConnectedVaultBlockEntity> List<T> walkMembers(Class<T> type, int limit) {
        List<T> members = new ArrayList<>();
        if (level == null) {
            if (type.isInstance(this)) members.add(type.cast(this));
            return List.copyOf(members);
        }
        BlockPos controller = getController();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        pending.add(controller);
        // Breadth-first from the controller position, stopping at limit members; a limit of 0 or
        // less collects nothing and falls to the fallback below.
        while (!pending.isEmpty() && members.size() < limit) {
            BlockPos pos = pending.removeFirst();
            if (!visited.add(pos) || !level.isLoaded(pos)) continue;
            ConnectedVaultBlockEntity member = getLoadedMember(pos);
            // Only blocks naming the same controller count, so an adjacent separate vault is never
            // crossed; a null lookup fails isInstance.
            if (!type.isInstance(member) || !controller.equals(member.getController())) continue;
            members.add(type.cast(member));
            // All six neighbours are queued, and non-members are dropped when dequeued.
            for (Direction face : Direction.values()) pending.add(pos.relative(face));
        }
        // When the controller is unloaded or of another class, the walk finds nothing and this
        // entity is returned alone.
        if (members.isEmpty() && type.isInstance(this)) members.add(type.cast(this));
        return List.copyOf(members);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Captures controller and size before super.read overwrites them, so only a structural
        // change triggers the render refresh and revision bump.
        BlockPos prevController = getController();
        int prevWidth = getWidth(), prevHeight = getHeight();
        super.read(tag, registries, clientPacket);
        if (!prevController.equals(getController()) || prevWidth != getWidth() || prevHeight != getHeight()) {
            MultiblockRenderUpdates.refresh(this);
            membershipChanged();
        }
    }

    @Override
    public ItemVaultBlockEntity getControllerBE() {
        // A non-controller returns its controller only if that block entity is already loaded and
        // of the same type, otherwise null.
        return isController() ? this : getLoadedMember(getController());
    }

    /** Returns the loaded vault of this block entity type at the position, or null. */
    protected ConnectedVaultBlockEntity getLoadedMember(BlockPos pos) {
        BlockEntity entity = LoadedBlockEntities.get(level, pos);
        return entity instanceof ConnectedVaultBlockEntity member && member.getType() == getType() ? member : null;
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (level == null || level.isClientSide) return;
        // On the server, a non-controller whose loaded controller position no longer holds this
        // vault block drops its controller link, keeping contents; an unloaded controller position
        // is left alone.
        if (!isController() && level.isLoaded(getController()) && getLoadedMember(getController()) == null
                && !level.getBlockState(getController()).is(getBlockState().getBlock()))
            removeController(true);
        // A lone single-block controller keeps flagging neighbours every lazy tick so it can merge
        // later.
        if (isController() && getWidth() == 1 && getHeight() == 1) queueNearbyControllers();
    }

    protected void updateConnectivity() {
        if (level == null || level.isClientSide) return;
        if (isController()) {
            // Opposite corner of the multiblock: on X the height runs along x, otherwise along z,
            // with sizes below 1 treated as 1; for example width 2, height 3 on X gives offset
            // (2,1,1).
            BlockPos opposite = getMainConnectionAxis() == Direction.Axis.X
                    ? worldPosition.offset(Math.max(1, getHeight()) - 1, Math.max(1, getWidth()) - 1, Math.max(1, getWidth()) - 1)
                    : worldPosition.offset(Math.max(1, getWidth()) - 1, Math.max(1, getWidth()) - 1, Math.max(1, getHeight()) - 1);
            // Returning here leaves the flag set.
            if (!level.hasChunksAt(worldPosition, opposite)) return;
            for (BlockPos pos : BlockPos.betweenClosed(worldPosition, opposite)) {
                // Wait while a vault block in or beside the multiblock has no loaded block entity yet.
                if (!memberAvailable(pos)) return;
                for (Direction face : Direction.values()) if (!memberAvailable(pos.relative(face))) return;
            }
        }
        // Reached only after all checks pass; a non-controller just clears the flag without
        // forming.
        updateConnectivity = false;
        if (!isController()) return;
        ConnectivityHandler.formMulti(this);
    }

    private boolean memberAvailable(BlockPos pos) {
        // True when the position is unloaded, holds another block, or already has its block
        // entity, so only a loaded vault block without one holds formation back.
        return !level.hasChunkAt(pos) || !level.getBlockState(pos).is(getBlockState().getBlock()) || getLoadedMember(pos) != null;
    }

    private void queueNearbyControllers() {
        if (level == null || level.isClientSide) return;
        queueController(worldPosition);
        for (Direction face : Direction.values()) queueController(worldPosition.relative(face));
    }

    private void queueController(BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        ConnectedVaultBlockEntity member = getLoadedMember(pos);
        // Skips vaults on a different main axis and those whose controller position is unloaded.
        if (member == null || member.getMainConnectionAxis() != getMainConnectionAxis() || !level.isLoaded(member.getController())) return;
        // The flag is set on the controller because only a controller runs formation.
        if (member.getControllerBE() instanceof ConnectedVaultBlockEntity root && root.getType() == getType())
            root.updateConnectivity = true;
    }
}
