/*
 * Implements WorldSpaces.Provider for Sable by forwarding each query to the Sable-aware helpers,
 * so callers that go through WorldSpaces get positions, directions, block lookups and loading that
 * account for sub-levels. A scope UUID names a sub-level, and a null scope means no sub-level is
 * involved. register must run before WorldSpaces can use this provider. Most methods forward
 * unchanged. trackingId, scopeOrigin, prepareWorldClip, ensureScopeLoaded and the two find
 * overloads add small rules of their own.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityLookupApi;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SableWorldSpaces implements WorldSpaces.Provider {
    private SableWorldSpaces() {}

    public static void register() {
        // Installs a single shared instance under the id gadgetsngizmos:sable; the private
        // constructor makes this the only way to create one.
        WorldSpaces.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "sable"), new SableWorldSpaces());
    }

    @Override
    public boolean isBlockEntityLoaded(final @Nullable BlockEntity entity) {
        return SablePhysicsBodyApi.isBlockEntityLoaded(entity);
    }

    @Override
    public boolean isMoving(final Level level, final BlockPos pos) {
        return SubLevelAttachmentApi.isMoving(level, pos);
    }

    @Override
    public @Nullable BlockState loadedBlockState(final Level level, final @Nullable UUID scope, final BlockPos pos) {
        return SableLoadedBlocks.blockState(level, scope, pos);
    }

    @Override
    public @Nullable BlockEntity loadedBlockEntity(final Level level, final @Nullable UUID scope, final BlockPos pos) {
        return SableLoadedBlocks.blockEntity(level, scope, pos);
    }

    @Override
    public @Nullable UUID containingId(final BlockEntity blockEntity) {
        return SableLevelApi.containingId(blockEntity);
    }

    @Override
    public @Nullable UUID containingId(final Level level, final BlockPos pos) {
        // Looks up by the block's center point so the test lies inside the block rather than on a
        // corner shared with its neighbours.
        return SableLevelApi.containingId(level, pos.getCenter());
    }

    @Override
    public @Nullable UUID trackingId(final Entity entity) {
        // Prefers the sub-level tracking the entity and falls back to the one containing it; the
        // result is null only when both are null.
        SubLevel body = SableLevelApi.tracking(entity);
        if (body == null) body = SableLevelApi.containing(entity);
        return body == null ? null : body.getUniqueId();
    }

    @Override
    public Vec3 feetPosition(final Entity entity) {
        // A partial tick of 0 asks for the feet position at the current tick, with no
        // interpolation.
        final var c = Sable.HELPER.getFeetPos(entity, 0.0F);
        return new Vec3(c.x(), c.y(), c.z());
    }

    @Override
    public Vec3 toWorldPosition(final Entity entity, final Vec3 position) {
        return SableTransformApi.toWorldPosition(SableLevelApi.containing(entity), position);
    }

    @Override
    public Vec3 toWorldDirection(final Entity entity, final Vec3 direction) {
        return SableTransformApi.toWorldVector(SableLevelApi.containing(entity), direction);
    }

    @Override
    public Vec3 toWorldPosition(final Level level, final BlockPos pos, final Vec3 position) {
        return SableTransformApi.toWorldPosition(SableLevelApi.containing(level, pos), position);
    }

    @Override
    public @Nullable Vec3 scopeOrigin(final Level level, final UUID scope) {
        final SubLevel body = SableLevelApi.subLevel(level, scope);
        // A removed sub-level gives null instead of its last pose.
        if (body == null || body.isRemoved()) return null;
        final Vector3d pos = body.logicalPose().position();
        // Returns only the pose's translation; rotation is not applied.
        return new Vec3(pos.x(), pos.y(), pos.z());
    }

    @Override
    public void prepareWorldClip(final ClipContext ctx) {
        // Only contexts that carry Sable's extension get the do-not-project flag; any other
        // ClipContext is left untouched.
        if (ctx instanceof ClipContextExtension extension) {
            extension.sable$setDoNotProject(true);
        }
    }

    @Override
    public Vec3 toWorldPosition(final BlockEntity blockEntity, final Vec3 position) {
        return SableTransformApi.toWorldPosition(blockEntity, position);
    }

    @Override
    public Vec3 toLocalPosition(final BlockEntity blockEntity, final Vec3 position) {
        return SableTransformApi.toLocalPosition(blockEntity, position);
    }

    @Override
    public Vec3 toWorldDirection(final BlockEntity blockEntity, final Vec3 direction) {
        return SableTransformApi.toWorldDirection(blockEntity, direction);
    }

    @Override
    public Vec3 toLocalDirection(final BlockEntity blockEntity, final Vec3 direction) {
        return SableTransformApi.toLocalDirection(blockEntity, direction);
    }

    @Override
    public @Nullable Vec3 projectOut(final Level level, final @Nullable Vec3 position) {
        return SableTransformApi.projectOut(level, position);
    }

    @Override
    public @Nullable Vec3 projectOutOne(final Level level, final @Nullable Vec3 position) {
        return SableTransformApi.projectOutOne(level, position);
    }

    @Override
    public double distanceSquared(final Level level, final Vec3 first, final Vec3 second) {
        return SableTransformApi.distanceSquared(level, first, second);
    }

    @Override
    public @Nullable Level targetLevel(final Level level, final @Nullable UUID scope) {
        return SubLevelBlockEntityCollector.resolveTargetLevel(level, scope);
    }

    @Override
    public boolean ensureTargetLoaded(final Level level, final @Nullable UUID scope, final BlockPos pos) {
        return SubLevelBlockEntityCollector.ensureTargetLoaded(level, scope, pos);
    }

    @Override
    public boolean isTargetLoaded(final Level level, final @Nullable UUID scope, final BlockPos pos) {
        return SubLevelBlockEntityCollector.isTargetLoaded(level, scope, pos);
    }

    @Override
    public @Nullable Level ensureScopeLoaded(final Level level, final @Nullable UUID scope) {
        // Returns the given level, not the sub-level's, when the scope is null or the sub-level
        // loads; null signals that loading failed.
        return scope == null || SubLevelBlockEntityCollector.ensureSubLevelLoaded(level, scope) != null
                ? level
                : null;
    }

    @Override
    public @Nullable BlockEntity find(
            final Level level,
            final @Nullable UUID scope,
            final BlockPos pos,
            final boolean loadedOnly
    ) {
        // Same mapping as the EXACT and LOADED_EXACT modes of the overload below.
        return loadedOnly
                ? BlockEntityLookupApi.findLoadedExact(level, scope, pos)
                : BlockEntityLookupApi.findExact(level, scope, pos);
    }

    @Override
    public @Nullable BlockEntity find(
            final Level level,
            final @Nullable UUID scope,
            final BlockPos pos,
            final WorldSpaces.SearchMode mode
    ) {
        // The switch covers every SearchMode, so a new constant fails to compile here until it is
        // mapped.
        return switch (mode) {
            case ANY -> BlockEntityLookupApi.find(level, scope, pos);
            case EXACT -> BlockEntityLookupApi.findExact(level, scope, pos);
            case LOADED_EXACT -> BlockEntityLookupApi.findLoadedExact(level, scope, pos);
            // This mode ignores scope and searches from the position in every sub-level the helper
            // considers.
            case INCLUDING_SUBLEVELS -> BlockEntityLookupApi.findIncludingSubLevels(level, pos);
        };
    }
}
