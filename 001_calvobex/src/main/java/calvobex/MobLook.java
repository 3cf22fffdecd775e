package calvobex;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * REQUIREMENT: a mob must be able to look at a block drawn on a carriage.
 *
 * <p>With Sable a carriage's blocks live in a plot far from where they are drawn. A look target
 * given in plot coordinates is about 2e7 blocks away and pins the mob's head near -45 degrees.
 * This maps such a target, when it lies in one of our trains' sub-levels, to the world position
 * where the block is actually drawn.
 */
public final class MobLook {

    /** -Dctf.noLookTarget=true leaves look targets alone. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noLookTarget");

    /** Observability: how many targets were projected, and how many of those were on a train the mob is not riding. */
    public static volatile int projected = 0;
    /**
     * These are written only from projectIntoWorld and reset by clear.
     */
    public static volatile int offTrainTargets = 0;

    private static int told = 0;

    private MobLook() { }

    /**
     * Resets the counters and the log limit. The OFF switch is fixed at class load and is not
     * affected.
     */
    public static void clear() {
        projected = 0;
        offTrainTargets = 0;
        told = 0;
    }

    /**
     * The world position a look target should be aimed at, or null to leave the target alone.
     *
     * @param mob   the looker
     * @param x     the target's x
     * @param y     the target's y
     * @param z     the target's z
     * @return      the target in world coordinates - null when this is switched off, the mob is
     *              null or on the client, the target is not in one of our trains' sub-levels, or
     *              the lookup failed.
     */
    public static Vec3 projectIntoWorld(final Mob mob, final double x, final double y, final double z) {
        if (OFF) return null;
        // Client-side mobs keep their target untouched. The sub-level lookup below needs a
        // ServerLevel.
        if (mob == null || mob.level().isClientSide()) return null;

        try {
            if (!(mob.level() instanceof final ServerLevel level)) return null;

            final dev.ryanhcode.sable.sublevel.SubLevel sub =
                    Sable.HELPER.getContaining(level, BlockPos.containing(x, y, z));
            // A target outside any sub-level, or one that is not server-side, is left alone.
            if (!(sub instanceof final ServerSubLevel server)) return null;

            // Only our trains' sub-levels, orphaned ones included.
            if (!SubLevelLinks.isOursEvenIfOrphaned(level, server.getUniqueId())) return null;

            // The pose maps plot coordinates to the world position where the block is drawn.
            final Vec3 world = server.logicalPose().transformPosition(new Vec3(x, y, z));
            projected++;
            // The target is projected either way. This only counts targets on a train other than
            // the one the mob is tracked by.
            if (Sable.HELPER.getTrackingSubLevel(mob) != server) offTrainTargets++;

            // told increases on every projection, so only the first ten are logged.
            if (told++ < 10) TrainFunctionality.LOG.info("[CTF] look: mob {} was told to look at the plot position {}, which is about 2e7 away and would have pinned its head near -45 degrees; it is being aimed at {} instead, where that block is actually drawn",
                    mob.getId(),
                    String.format("%.1f, %.1f, %.1f", x, y, z),
                    String.format("%.1f, %.1f, %.1f", world.x, world.y, world.z));

            return world;
        } catch (final RuntimeException | LinkageError e) {
            // Returning null keeps the vanilla target.
            TrainFunctionality.LOG.warn("[CTF] look: could not tell which frame a look target was in; leaving vanilla alone", e);
            return null;
        }
    }
}
