package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Occlusion tests for effects and movers near sub-levels: how far a ray gets before blocks (of the
 * world and of other sub-levels) stop it, and whether a hull already overlapping a box is moving
 * out of it rather than deeper in.
 */
public final class SubLevelParticleOcclusion {
    /** Points along a move at which the overlap is compared. */
    private static final int DEPARTURE_SAMPLES = 16;

    private SubLevelParticleOcclusion() {
    }

    /**
     * The distance along the ray (world space) to the first blocking block, or the full distance
     * when nothing blocks. World blocks count when includeWorld is set; blocks of sub-levels count
     * when includeSubLevels is set, except the source sub-level and the ignored ids. A zero or
     * invalid ray returns 0 distance travelled only when distance itself is 0.
     */
    public static double findBlockingDistance(Level level, SubLevel source, Vec3 origin, Vec3 direction, double distance,
            boolean includeWorld, Set<UUID> ignoredSubLevels, boolean includeSubLevels) {
        double limit = Double.isFinite(distance) ? Math.max(0.0, distance) : 0.0;
        if (level == null || origin == null || direction == null || limit <= 0.0 || direction.lengthSqr() < 1.0E-12) return limit;
        Vec3 unit = direction.normalize();
        Vec3 end = origin.add(unit.scale(limit));
        double best = limit;
        if (includeWorld) best = Math.min(best, clip(level, origin, end));
        if (includeSubLevels) {
            for (SubLevel body : SableLevelApi.subLevels(level)) {
                if (body == null || body.isRemoved() || body == source
                        || (ignoredSubLevels != null && ignoredSubLevels.contains(body.getUniqueId()))) continue;
                // The plot holds the body's blocks in local coordinates, so the ray is carried in.
                Vec3 localStart = SableTransformApi.toLocalPosition(body, origin);
                Vec3 localEnd = SableTransformApi.toLocalPosition(body, end);
                best = Math.min(best, clip(level, localStart, localEnd) );
            }
        }
        return best;
    }

    private static double clip(Level level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit == null || hit.getType() == HitResult.Type.MISS ? from.distanceTo(to) : from.distanceTo(hit.getLocation());
    }

    /**
     * True when moving the hull along the direction by the distance never deepens its overlap
     * with the box: a hull leaving (or staying clear of) the box may go, one entering or pushing
     * deeper may not. The overlap volume is compared at evenly spaced points of the move.
     */
    public static boolean allowsOverlapDeparture(List<AABB> hull, AABB box, Vec3 direction, double distance) {
        if (hull == null || box == null || direction == null || !Double.isFinite(distance)) return false;
        Vec3 step = direction.lengthSqr() < 1.0E-12 ? Vec3.ZERO : direction.normalize().scale(Math.max(0.0, distance) / DEPARTURE_SAMPLES);
        double previous = overlap(hull, box, Vec3.ZERO);
        for (int i = 1; i <= DEPARTURE_SAMPLES; i++) {
            double next = overlap(hull, box, step.scale(i));
            if (next > previous + 1.0E-9) return false;
            previous = next;
        }
        return true;
    }

    private static double overlap(List<AABB> hull, AABB box, Vec3 offset) {
        double volume = 0.0;
        for (AABB part : hull) {
            double x = Math.min(part.maxX + offset.x, box.maxX) - Math.max(part.minX + offset.x, box.minX);
            double y = Math.min(part.maxY + offset.y, box.maxY) - Math.max(part.minY + offset.y, box.minY);
            double z = Math.min(part.maxZ + offset.z, box.maxZ) - Math.max(part.minZ + offset.z, box.minZ);
            if (x > 0 && y > 0 && z > 0) volume += x * y * z;
        }
        return volume;
    }
}
