package calvobex;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sends a wall-climbing mob for the TRAIN, not for the plot the train was cut from.
 *
 * <p>When a wall-climbing mob's stored target lies on the sub-level of one of our carriages, the target is
 * in the plot's frame: it is moved into the world frame through the sub-level's pose, and counted as reached
 * once the mob stands at it in the plot's frame. A target anywhere else is left where vanilla put it.
 */
public final class ClimberTargets {

    private ClimberTargets() {}

    /** {@code -Dctf.noClimberTarget=true} turns this off; {@code -Dctf.mobDebug=true} logs every projection. */
    private static final boolean NO_CLIMBER = Boolean.getBoolean("ctf.noClimberTarget");
    private static final boolean DEBUG = Boolean.getBoolean("ctf.mobDebug");

    /**
     * Set once we cannot tell which frame a target is in. Then we touch nothing here until the next
     * {@link #clear}.
     */
    private static volatile boolean broken = false;

    public static volatile int projected = 0, cleared = 0;

    /**
     * @param ours        whether the target lies on one of our carriages' sub-levels
     * @param reached     whether the mob has reached the target
     * @param worldTarget the target moved into the WORLD frame; {@code null} when it is not ours to move or
     *        has been reached.
     */
    public record Decision(boolean ours, boolean reached, Vec3 worldTarget) {}

    private static final Decision NOT_OURS = new Decision(false, false, null);

    public static Decision decide(Mob mob, BlockPos stored) {
        // Every way out without a sure answer is NOT_OURS, which leaves vanilla's target
        // untouched.
        if (NO_CLIMBER || broken || mob == null || stored == null) return NOT_OURS;
        Level level = mob.level();
        if (!(level instanceof ServerLevel server)) return NOT_OURS;
        // Nothing is decided unless ServerThread.here accepts the call.
        if (!ServerThread.here(level, "a wall-climbing mob's fallback target on a buildable train")) return NOT_OURS;
        try {
            // which frame is the target in?
            if (!(Sable.HELPER.getContaining(server, stored) instanceof ServerSubLevel sub)) return NOT_OURS;
            // A sub-level that is not one of ours keeps the stored target exactly as vanilla set
            // it.
            if (!SubLevelLinks.isOursEvenIfOrphaned(server, sub.getUniqueId())) return NOT_OURS;

            Pose3d pose = sub.logicalPose();
            // The mob is moved into the plot frame so it can be compared with the stored target,
            // which lives in that frame.
            Vec3 plotMob = pose.transformPositionInverse(mob.position());
            // The distance is at least one block, or wider for wide mobs. A mob 1.4 wide uses 1.4,
            // and one 0.6 wide uses 1.0.
            double near = Math.max(mob.getBbWidth(), 1.0);
            // Reached when the mob is near the target's center, or above the target and near the center of
            // the block at its own height in the target's column.
            boolean reached = stored.closerToCenterThan(plotMob, near)
                    || (plotMob.y > stored.getY()
                        && BlockPos.containing(stored.getX(), plotMob.y, stored.getZ())
                            .closerToCenterThan(plotMob, near));
            if (reached) {
                cleared++;
                return new Decision(true, true, null);
            }
            projected++;
            // The block's corner coordinates, not its center, are carried through the pose.
            Vec3 world = pose.transformPosition(
                    new Vec3(stored.getX(), stored.getY(), stored.getZ()));
            if (DEBUG) TrainFunctionality.LOG.info(
                    "[CTF] climber: {} plot target {} -> world {} (it stands at plot {})",
                    mob.getId(), stored.toShortString(),
                    String.format("%.1f, %.1f, %.1f", world.x, world.y, world.z),
                    String.format("%.1f, %.1f, %.1f", plotMob.x, plotMob.y, plotMob.z));
            return new Decision(true, false, world);
        } catch (RuntimeException | LinkageError e) {
            // This stays set until clear, so one failure is logged once rather than on every later
            // call.
            broken = true;
            TrainFunctionality.LOG.warn("[CTF] climber: could not tell which frame a wall-climbing mob's"
                    + " target is in; leaving vanilla alone for the rest of this session", e);
            return NOT_OURS;
        }
    }

    public static void clear() {
        projected = 0;
        cleared = 0;
        broken = false;
    }
}
