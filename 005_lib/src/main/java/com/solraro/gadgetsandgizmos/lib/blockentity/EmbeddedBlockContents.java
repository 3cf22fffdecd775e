/*
 * Holds a block state, plus optional block entity data, carried inside another block entity, along
 * with a lazily built preview entity. set and update replace the contents and run the change
 * callback. write and read store them under the Mounted keys, and restore places the stored block
 * back at the owner's position. When a preview exists it holds the newest data, so write and
 * restore snapshot it before using data.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import com.solraro.gadgetsandgizmos.lib.nbt.BlockEntitySnapshots;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class EmbeddedBlockContents {
    private final BlockEntity owner;
    private final Runnable changed;
    private BlockState state;
    /**
     * Always null when state is null after set, since a missing backing clears it.
     */
    private BlockState material;
    private CompoundTag data;
    /**
     * Either built from state and data on demand or the child passed to update. It is set to null
     * whenever the contents are replaced.
     */
    private BlockEntity preview;
    /**
     * True only while restore is placing and reloading the block.
     */
    private boolean restoring;

    public EmbeddedBlockContents(BlockEntity owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
    }

    @Nullable public BlockState state() { return state; }
    @Nullable public BlockState material() { return material; }
    public boolean restoring() { return restoring; }
    @Nullable public EmbeddedBlockShapes.Snapshot shapeSnapshot(Vec3 offset) { return EmbeddedBlockShapes.snapshot(state, data, offset); }

    /**
     * The preview is built only when state, data and a level are all present. It is registered on
     * every call, even when it is null.
     */
    @Nullable public BlockEntity preview() {
        if (preview == null && state != null && data != null && owner.getLevel() != null) {
            preview = BlockEntitySnapshots.create(owner.getLevel(), owner.getBlockPos(), state, data);
        }
        EmbeddedBlockEntities.register(owner, preview);
        return preview;
    }

    /**
     * A null backing clears all three fields and ignores the other arguments. entityData is copied
     * so later edits by the caller do not reach this object.
     */
    public void set(@Nullable BlockState backing, @Nullable BlockState sourceMaterial, @Nullable CompoundTag entityData) {
        state = backing;
        material = backing == null ? null : sourceMaterial;
        data = backing == null || entityData == null ? null : entityData.copy();
        preview = null;
        changed.run();
    }

    /**
     * The child becomes the preview directly, and data is a snapshot of it taken with the flag
     * false.
     */
    public void update(BlockEntity child) {
        state = child.getBlockState();
        data = EmbeddedBlockEntities.snapshot(child, false);
        preview = child;
        changed.run();
    }

    public void write(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket) {
        // Nothing is written for empty contents, so read finds no keys and sets every field back
        // to null.
        if (state == null) return;
        tag.put("MountedBacking", NbtUtils.writeBlockState(state));
        if (material != null) tag.put("MountedBackingMaterial", NbtUtils.writeBlockState(material));
        BlockEntity current = preview;
        // Only a preview attached to a level is snapshotted back into data before saving.
        if (current != null && current.getLevel() != null) data = EmbeddedBlockEntities.snapshot(current, false);
        // Client packets carry a snapshot of the live preview taken with the flag true. Otherwise
        // a copy of data is written.
        if (data != null) tag.put("MountedBackingEntity", clientPacket && current != null
                ? EmbeddedBlockEntities.snapshot(current, true) : data.copy());
    }

    public void read(CompoundTag tag, HolderLookup.Provider provider) {
        BlockState previousState = state;
        BlockEntity previous = preview;
        HolderLookup.RegistryLookup<Block> blocks = provider.lookupOrThrow(Registries.BLOCK);
        state = tag.contains("MountedBacking") ? NbtUtils.readBlockState(blocks, tag.getCompound("MountedBacking")) : null;
        material = tag.contains("MountedBackingMaterial")
                ? NbtUtils.readBlockState(blocks, tag.getCompound("MountedBackingMaterial")) : null;
        data = tag.contains("MountedBackingEntity") ? tag.getCompound("MountedBackingEntity").copy() : null;
        // On the client, when the state is unchanged and data exists, the old preview is updated
        // in place. In every other case it is marked removed, and preview rebuilds one later.
        if (previous != null && owner.getLevel() != null && owner.getLevel().isClientSide
                && Objects.equals(previousState, state) && data != null) {
            previous.handleUpdateTag(data.copy(), provider);
            preview = previous;
        } else {
            if (previous != null) previous.setRemoved();
            preview = null;
        }
    }

    public boolean restore() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide || state == null) return false;
        // Picks up changes made to the live preview before the block is placed.
        if (preview != null) data = EmbeddedBlockEntities.snapshot(preview, false);
        restoring = true;
        // The world placement runs inside preserve, and its result decides whether the data is
        // reloaded.
        boolean restored = BlockEntityContentsDrops.preserve(owner,
                () -> level.setBlock(owner.getBlockPos(), state, Block.UPDATE_ALL));
        if (restored && data != null) {
            BlockEntity entity = level.getBlockEntity(owner.getBlockPos());
            // The new entity loads a copy, so data stays intact for later writes or restores.
            if (entity != null) entity.loadWithComponents(data.copy(), level.registryAccess());
        }
        restoring = false;
        return restored;
    }
}
