/*
 * Lets a conductor mob riding a buildable train find and use one block built on the train's own
 * sub-level plot. operateOnThePlot(Mob) first resolves the plot through ourSubLevel, then the
 * two-argument overload maps the mob's position into plot coordinates and scans a box of cells
 * around it. Each candidate is checked for reach and for line of sight in world space, and the
 * first one that passes is used through the mob's fake player. The static counters pressed and
 * told are shared across calls, and clear() resets them.
 */
package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RailsConductors {

    private RailsConductors() {}

    /**
     * Read once when the class loads, from a JVM system property; when it is true, every call
     * returns false and makes no change.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noRailsConductor");

    private static final int REACH_X = 3;

    private static final int REACH_Y = 2;

    private static final int REACH_Z = 3;

    /**
     * Squared length of (3, 2, 3), which is 9 + 4 + 9 = 22. Corner cells of the scan box whose
     * centres lie further than about 4.69 blocks away are skipped.
     */
    private static final double REACH_SQR = new Vec3i(REACH_X, REACH_Y, REACH_Z).distSqr(Vec3i.ZERO);

    /**
     * Counts successful presses. Only the server thread increments it, because of the ServerThread
     * check below.
     */
    public static volatile int pressed = 0;
    /**
     * Advances only on a press. The line-of-sight message logs while it is below 3, and the press
     * message logs while it is below 20.
     */
    private static int told = 0;

    /**
     * Resetting told turns both log messages back on.
     */
    public static void clear() {
        pressed = 0;
        told = 0;
    }

    /**
     * The conductor mob must implement this interface, or operateOnThePlot returns false. It
     * supplies the fake player, the block filter and the use-event gate.
     */
    public interface ConductorAccess {

        ServerPlayer ctf$fakePlayer();

        boolean ctf$canUseBlock(BlockState state);

        boolean ctf$handleUseEvent(ServerPlayer player, InteractionHand hand, BlockHitResult hit);
    }

    public interface ConductorGoalAccess {

        Mob ctf$conductor();
    }

    /**
     * Returns false for a null or client-side mob. Otherwise it looks up the plot Sable reports as
     * tracking the mob.
     */
    public static boolean operateOnThePlot(Mob conductor) {
        if (conductor == null || !(conductor.level() instanceof ServerLevel level)) return false;
        return operateOnThePlot(conductor, ourSubLevel(level, conductor,
                Sable.HELPER.getTrackingSubLevel(conductor)));
    }

    /**
     * Returns true only when exactly one block was used during this call.
     */
    static boolean operateOnThePlot(Mob conductor, ServerSubLevel sub) {
        if (OFF) return false;
        if (!(conductor instanceof ConductorAccess access)) return false;
        if (!(conductor.level() instanceof ServerLevel level)) return false;
        // The plot's blocks are server-side state; only walk them on the server thread.
        if (!ServerThread.here(level, "a Steam 'n Rails conductor pressing a lever built on a buildable train")) {
            return false;
        }
        try {
            ServerPlayer fake = access.ctf$fakePlayer();
            if (fake == null) return false;

            if (sub == null || sub.isRemoved()) return false;
            // The conductor's position, moved into the plot's own coordinates.
            Vec3 here = sub.logicalPose().transformPositionInverse(conductor.position());
            // The cell that holds the mob's position in plot space; the scan is centred on it.
            BlockPos base = BlockPos.containing(here);

            // The ranges are inclusive, so they cover y -2..2 and x, z -3..3, 245 cells in all.
            // The first usable block in this scan order wins, not the nearest one.
            for (int y = -REACH_Y; y <= REACH_Y; y++) {
                for (int x = -REACH_X; x <= REACH_X; x++) {
                    for (int z = -REACH_Z; z <= REACH_Z; z++) {
                        BlockPos at = base.offset(x, y, z);
                        if (!level.isLoaded(at)) {
                            // The plot is not fully loaded yet; try again on a later call.
                            return false;
                        }
                        BlockState state = level.getBlockState(at);
                        // Void air ends the whole call rather than skipping the cell, so later
                        // cells are not tried.
                        if (state.is(Blocks.VOID_AIR)) return false;
                        // The reach check uses plot coordinates, so the plot's rotation or
                        // movement does not affect it.
                        if (!access.ctf$canUseBlock(state) || at.distToCenterSqr(here) > REACH_SQR) continue;

                        // Line of sight from the eye to where the plot block is drawn in the
                        // world: a hit on some other block nearer than the target blocks it.
                        Vec3 eye = conductor.getEyePosition();
                        Vec3 drawnAt = sub.logicalPose().transformPosition(Vec3.atCenterOf(at));
                        BlockHitResult hit = level.clip(new ClipContext(eye, drawnAt,
                                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, conductor));
                        // A hit counts as blocking only when it lands on a different cell and is
                        // closer to the eye. For example, a hit at squared distance 4 blocks a
                        // target at squared distance 9. The 1e-6 margin keeps a hit at the
                        // target's own distance from blocking it.
                        boolean blocked = hit != null
                                && hit.getType() != HitResult.Type.MISS
                                && !hit.getBlockPos().equals(at)
                                && hit.getLocation().distanceToSqr(eye) + 1.0e-6
                                        < drawnAt.distanceToSqr(eye);
                        if (told < 3) {
                            TrainFunctionality.LOG.info(
                                    "[CTF] conductor: line of sight to the plot block at {} - the "
                                            + "raycast returned {} at {}, so it is treated as {}. This "
                                            + "line is what settled whether Sable's clip hands back a "
                                            + "plot position; said three times, then quiet.",
                                    at.toShortString(),
                                    hit == null ? "null" : hit.getType(),
                                    hit == null ? "-" : hit.getBlockPos().toShortString(),
                                    blocked ? "BLOCKED" : "clear");
                        }
                        if (blocked) continue;

                        // When the ray hit nothing, or hit a different cell, a hit on the top face
                        // of the target's centre takes its place. This way the use call always
                        // refers to the plot cell.
                        if (hit == null || !hit.getBlockPos().equals(at)) {
                            hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
                        }

                        // Blocks with a shape must first pass the use event; shape-less ones may always be used.
                        boolean mayUse = state.getShape(level, at).isEmpty()
                                || access.ctf$handleUseEvent(fake, InteractionHand.MAIN_HAND, hit);
                        if (!mayUse) continue;

                        // The fake player uses the block with an empty hand, at its plot position.
                        state.useWithoutItem(level, fake, hit);
                        pressed++;
                        if (told++ < 20) {
                            TrainFunctionality.LOG.info(
                                    "[CTF] conductor: a conductor on a buildable train pressed "
                                            + "the {} built on it, at plot position {} (it would "
                                            + "otherwise have searched the world around itself "
                                            + "and found only track-side blocks)",
                                    state.getBlock(), at.toShortString());
                        }
                        // One press per call.
                        return true;
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Both runtime errors and linkage errors lead to false, so Steam 'n Rails falls back
            // to its own search.
            TrainFunctionality.LOG.warn(
                    "[CTF] conductor: could not look for a block on the train; leaving "
                            + "Steam 'n Rails' own search alone", e);
            return false;
        }
        return false;
    }

    /**
     * Prefers the tracking sub-level when it is one of ours, even if orphaned. Otherwise it tries
     * the sub-level linked to the carriage the mob rides, and returns null if neither is found.
     */
    static ServerSubLevel ourSubLevel(ServerLevel level, Mob conductor, SubLevel tracking) {
        if (tracking instanceof ServerSubLevel tracked
                && SubLevelLinks.isOursEvenIfOrphaned(level, tracked.getUniqueId())) {
            return tracked;
        }
        // The root vehicle is used, so a mob seated on something that is itself on the carriage
        // still reaches the carriage.
        if (conductor.getRootVehicle()
                instanceof AbstractContraptionEntity carriage) {
            SubLevelLinks.Link link = SubLevelLinks.linkFor(carriage.getUUID());
            if (link != null
                    && SubLevelLinks.isOursEvenIfOrphaned(level, link.subLevelId)
                    && SubLevelContainer.getContainer(level).getSubLevel(link.subLevelId)
                            instanceof ServerSubLevel seated) {
                return seated;
            }
        }
        return null;
    }
}
