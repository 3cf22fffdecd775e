/*
 * Sets out the contract for a block entity that hosts one embedded child at its own position. The
 * owner exposes the child, accepts replacement state and data, and can supply a shape snapshot and
 * an offset. EmbeddedBlockEntities walks chains through getEmbeddedBlockEntityPreview and writes
 * children back through updateEmbeddedBlockEntity.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A block entity that holds an embedded block entity at its position. */
public interface EmbeddedBlockEntityProvider {
    /** The embedded block entity; may be null. */
    @Nullable
    BlockEntity getEmbeddedBlockEntityPreview();

    /** Updates the embedded block's state and data. */
    void setEmbeddedBlockState(
        @Nullable BlockState expectedState,
        @Nullable BlockState newState,
        @Nullable CompoundTag newData);

    /** Writes one child's saved snapshot into the owner. */
    default void updateEmbeddedBlockEntity(BlockEntity child) {
        // The child's current state goes in as expectedState and newState is null. The data is the
        // full save form, not the client update tag.
        setEmbeddedBlockState(child.getBlockState(), null,
            EmbeddedBlockEntities.snapshot(child, false));
    }

    /** Shape snapshot of the embedded blocks, or null. */
    @Nullable
    default EmbeddedBlockShapes.Snapshot getEmbeddedBlockShapeSnapshot() {
        // With null, backingShape finds no backing shape through this provider.
        return null;
    }

    /** Owner-local offset of the embedded block. */
    default Vec3 embeddedBlockOffset() {
        // EmbeddedBlockEntities.offset returns this for every registered child of this owner.
        return Vec3.ZERO;
    }

    /** Embedded block state, defaulting to the preview child's state. */
    @Nullable
    default BlockState getEmbeddedBlockState() {
        BlockEntity child = getEmbeddedBlockEntityPreview();
        return child == null ? null : child.getBlockState();
    }
}
