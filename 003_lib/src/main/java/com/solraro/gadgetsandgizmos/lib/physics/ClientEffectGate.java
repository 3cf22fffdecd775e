/*
 * Decides whether a client-side effect from a block entity should show, using two separate checks:
 * a range predicate that can be replaced, and a ray test whose origin and direction are given in
 * the owner's local frame and mapped to world space. Both checks return false off the client or
 * when the owner has no level.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ClientEffectGate {
    /**
     * Starts out rejecting every owner, so withinRange stays false until installRange supplies a
     * predicate.
     */
    private static Predicate<BlockEntity> range = owner -> false;

    private ClientEffectGate() {
    }

    public static void installRange(Predicate<BlockEntity> probe) {
        range = Objects.requireNonNull(probe);
    }

    public static boolean withinRange(BlockEntity owner) {
        return owner != null && owner.getLevel() != null && owner.getLevel().isClientSide && range.test(owner);
    }

    public static boolean clearOutput(BlockEntity owner, Vec3 localOrigin, Vec3 localDirection, double distance) {
        if (owner == null || owner.getLevel() == null || !owner.getLevel().isClientSide) {
            return false;
        }
        SubLevel local = SableLevelApi.containing(owner);
        // With no containing sub-level, the owner's own level is searched.
        Level level = local == null ? owner.getLevel() : local.getLevel();
        Vec3 origin = SableTransformApi.toWorldPosition(local, localOrigin);
        Vec3 direction = SableTransformApi.toWorldDirection(local, localDirection);
        // The ray is shortened by 0.002 and never goes below zero, so a distance of 1.0 tests
        // 0.998. The output counts as clear when the reported blocking distance reaches that
        // length.
        double clipped = Math.max(0.0, distance - 0.002);
        return SubLevelParticleOcclusion.findBlockingDistance(level, local, origin, direction, clipped, true, Set.of(), true) >= clipped;
    }
}
