/*
 * Clips a particle's motion against the collision shapes of the blocks it moves through, treating
 * the particle as a point: the motion is applied one axis at a time (Y, then X, then Z), and an
 * axis whose move would end inside a collision box stops just short of that box's face.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WorldParticleCollision {
    /** How far short of a face a clipped point stops. */
    private static final double SKIN = 1.0E-3D;

    private WorldParticleCollision() {
    }

    /** The part of motion (from position) the particle can travel before it hits a block. */
    public static Vec3 clipMotion(Level level, Vec3 position, Vec3 motion) {
        if (level == null || position == null || motion == null) {
            return motion;
        }
        double x = position.x, y = position.y, z = position.z;
        double dy = clip(level, x, y, z, 1, motion.y);
        y += dy;
        double dx = clip(level, x, y, z, 0, motion.x);
        x += dx;
        double dz = clip(level, x, y, z, 2, motion.z);
        return new Vec3(dx, dy, dz);
    }

    /** The move along one axis (0 x, 1 y, 2 z) that stops short of the first collision box met. */
    private static double clip(Level level, double x, double y, double z, int axis, double delta) {
        if (delta == 0.0D) {
            return 0.0D;
        }
        double tx = axis == 0 ? x + delta : x, ty = axis == 1 ? y + delta : y, tz = axis == 2 ? z + delta : z;
        BlockPos pos = BlockPos.containing(tx, ty, tz);
        for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            if (!placed.contains(tx, ty, tz)) {
                continue;
            }
            double start = axis == 0 ? x : axis == 1 ? y : z;
            double face = delta > 0.0D
                ? (axis == 0 ? placed.minX : axis == 1 ? placed.minY : placed.minZ) - SKIN
                : (axis == 0 ? placed.maxX : axis == 1 ? placed.maxY : placed.maxZ) + SKIN;
            double clipped = face - start;
            // Never reverse the motion: a point already past the face just stops.
            return delta > 0.0D ? Math.max(0.0D, Math.min(delta, clipped)) : Math.min(0.0D, Math.max(delta, clipped));
        }
        return delta;
    }
}
