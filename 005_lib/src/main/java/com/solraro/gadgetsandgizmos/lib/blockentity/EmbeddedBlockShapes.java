/*
 * Builds immutable trees of block state, offset and nested backing block from NBT, and computes
 * their moved voxel shapes. During a state's shape lookup, shape installs a per-thread context
 * naming the world, the position and the snapshot. This lets the block's own shape code call
 * backingShape and get the nested backing from that snapshot instead of from the world's block
 * entity. Contexts nest, and each one is restored when its call ends.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Shared snapshot and shape lookup for embedded block collision providers. */
public final class EmbeddedBlockShapes {
    /**
     * Holds the innermost shape call on this thread, and is empty outside any call.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private EmbeddedBlockShapes() {
    }

    /** A block that can describe the shape offset of its backing block. */
    public interface Container {
        Vec3 embeddedShapeOffset(BlockState state);
    }

    /** Immutable snapshot with nullable nested backing blocks. */
    public record Snapshot(BlockState state, Vec3 offset, @Nullable Snapshot backing) {
    }

    /** Builds a snapshot from a block state and its data. */
    @Nullable
    public static Snapshot snapshot(
            @Nullable BlockState state,
            @Nullable CompoundTag data,
            Vec3 offset) {
        return snapshot(state, data, offset, 0);
    }

    @Nullable
    private static Snapshot snapshot(
            @Nullable BlockState state,
            @Nullable CompoundTag data,
            Vec3 offset,
            int depth) {
        // A null or air state yields no snapshot, and nesting stops at 32 levels, which drops any
        // deeper backing blocks.
        if (state == null || state.isAir() || depth >= 32) return null;
        Snapshot backing = null;
        // "MountedBacking" holds the backing state. Its offset comes from the outer block when
        // that block is a Container, and is zero otherwise. "MountedBackingEntity" is the
        // backing's own data, which may nest further, for example S -> Snapshot(S, offset,
        // Snapshot(B, containerOffset, null)).
        if (data != null && data.contains("MountedBacking")) {
            BlockState child = NbtUtils.readBlockState(
                BuiltInRegistries.BLOCK.asLookup(), data.getCompound("MountedBacking"));
            Vec3 childOffset = state.getBlock() instanceof Container container
                ? container.embeddedShapeOffset(state)
                : Vec3.ZERO;
            backing = snapshot(child, data.getCompound("MountedBackingEntity"), childOffset,
                depth + 1);
        }
        return new Snapshot(state, offset, backing);
    }

    /** Returns the snapshot's shape moved by its offset, keeping the snapshot active for nested backing lookups. */
    public static VoxelShape shape(Snapshot snapshot, BlockGetter world, BlockPos pos,
                                   CollisionContext context) {
        Context previous = CONTEXT.get();
        // The previous context is saved so nested calls made inside getShape put it back.
        // pos.immutable keeps a mutable position from changing the match in backingShape.
        CONTEXT.set(new Context(world, pos.immutable(), snapshot));
        try {
            Vec3 offset = snapshot.offset();
            return snapshot.state().getShape(world, pos, context)
                .move(offset.x, offset.y, offset.z);
        } finally {
            // Removing the value, rather than storing null, leaves the thread-local empty after
            // the outermost call.
            if (previous == null) CONTEXT.remove();
            else CONTEXT.set(previous);
        }
    }

    /** Returns the shape of a block's nested backing block, or null if it has none. */
    @Nullable
    public static VoxelShape backingShape(BlockState state, BlockGetter world, BlockPos pos,
                                          CollisionContext context) {
        Context current = CONTEXT.get();
        Snapshot backing = null;
        // The active snapshot is used only when the world is the same object, the position matches
        // and the state is the same instance; otherwise the block entity at pos is asked. The
        // backing is shaped at the same pos, so its own shape code can recurse one level deeper.
        if (current != null && current.world() == world && current.pos().equals(pos) &&
            current.snapshot().state() == state) {
            backing = current.snapshot().backing();
        } else if (world.getBlockEntity(pos) instanceof EmbeddedBlockEntityProvider provider) {
            backing = provider.getEmbeddedBlockShapeSnapshot();
        }
        return backing == null ? null : shape(backing, world, pos, context);
    }

    private record Context(BlockGetter world, BlockPos pos, Snapshot snapshot) {
    }
}
