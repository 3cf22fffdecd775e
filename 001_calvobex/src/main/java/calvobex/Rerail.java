/*
 * Plans where a held train piece, given as local positions mapped to held blocks, lands when it is
 * clicked near a Create station, so that its bogeys sit on the station's assembly track. plan
 * resolves the click with targetOf and collects bogeys and controls from the held map. RerailMaths
 * classifies their shape. For a station run it then picks a rotation, an anchor bogey and a base
 * position, checks that every bogey rests on straight station track within the configured assembly
 * length, and checks that every destination block is replaceable. RerailMaths.decide turns these
 * results into a verdict, and the Plan carries a position, anchor and turn only when
 * RerailMaths.places accepts that verdict.
 */
package calvobex;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class Rerail {

    private Rerail() {
    }

    /**
     * Three system-property switches, each read once at class load: disable re-railing entirely,
     * forbid turning the piece, and ignore station clicks as run targets.
     */
    public static final boolean OFF = Boolean.getBoolean("ctf.noRerail");

    public static final boolean NO_TURN = Boolean.getBoolean("ctf.noRerailTurn");

    public static final boolean NO_RUN_CLICK = Boolean.getBoolean("ctf.noRunClick");

    /**
     * In a refusal, where and anchorLocal are null and turn is NONE; only an accepted plan fills
     * them in.
     */
    public record Plan(RerailMaths.Verdict verdict,
                       BlockPos where,
                       BlockPos anchorLocal,
                       Rotation turn,
                       int bogeyCount,
                       String axisWanted,
                       String axisGot) {

        public String message() {
            return RerailMaths.message(verdict, bogeyCount, axisWanted, axisGot, turn);
        }

        static Plan refusal(RerailMaths.Verdict verdict, int bogeyCount, String axisWanted, String axisGot) {
            return new Plan(verdict, null, null, Rotation.NONE, bogeyCount, axisWanted, axisGot);
        }
    }

    /**
     * station is set only for a RUN target; every other target carries null.
     */
    record Found(RerailMaths.Target target, StationBlockEntity station) {
    }

    public static Plan plan(ServerLevel level, java.util.UUID subLevelId, BlockPos clicked, BlockPos where,
                            Map<BlockPos, Recovery.Held> held) {

        // A disabled feature or an empty hand gives NO_STATION with zero bogeys, before any world
        // lookup.
        if (OFF || held == null || held.isEmpty()) {
            return Plan.refusal(RerailMaths.Verdict.NO_STATION, 0, "?", "?");
        }
        // The catch covers RuntimeException and LinkageError, so a failure inside Create's classes
        // becomes a refusal instead of ending the click with an error.
        try {
            Found found = targetOf(level, clicked, where);
            List<BlockPos> bogeys = bogeysIn(held);
            List<Direction> controls = controlsIn(held);
            List<Direction.Axis> bogeyAxes = new ArrayList<>();
            boolean hanging = false;
            for (BlockPos b : bogeys) {
                BlockState s = held.get(b).state();
                // A missing AXIS property adds null rather than skipping, so bogeyAxes stays
                // index-aligned with bogeys.
                bogeyAxes.add(s.hasProperty(AbstractBogeyBlock.AXIS)
                        ? s.getValue(AbstractBogeyBlock.AXIS) : null);
                // Becomes true if any one bogey is upside down.
                hanging |= s.getBlock() instanceof AbstractBogeyBlock<?> bogey && bogey.isUpsideDown(s);
            }
            RerailMaths.Shape shape = RerailMaths.shapeOf(controls, bogeyAxes, hanging);
            // Reports the first bogey's axis, or "?" when there are no bogeys or that axis is
            // null.
            String axisGot = !bogeyAxes.isEmpty() && bogeyAxes.get(0) != null
                    ? bogeyAxes.get(0).getName() : "?";

            // Targets other than a station run are refused with every placement flag false, so
            // decide can only judge by the target and the counts.
            if (found.target() != RerailMaths.Target.RUN) {
                return Plan.refusal(
                        RerailMaths.decide(found.target(), bogeys.size(), !controls.isEmpty(),
                                shape, false, false, false),
                        bogeys.size(), "?", axisGot);
            }
            StationBlockEntity station = found.station();
            Direction assembly = station.getAssemblyDirection();
            BlockPos trackPos = station.edgePoint.getGlobalPosition();
            BlockState trackState = station.edgePoint.getTrackBlockState();
            // A station with no horizontal assembly direction or no usable track is treated like a
            // bare rail.
            if (assembly == null || !assembly.getAxis().isHorizontal()
                    || trackPos == null || trackState == null
                    || !(trackState.getBlock() instanceof ITrackBlock track)) {
                return Plan.refusal(
                        RerailMaths.decide(RerailMaths.Target.RAIL, bogeys.size(), !controls.isEmpty(),
                                shape, false, false, false),
                        bogeys.size(), "?", axisGot);
            }

            String axisWanted = assembly.getAxis().getName();
            // A null turn means no valid rotation was found; turnBy stands in NONE for the later
            // maths, but ready still requires a real turn.
            Rotation turn = RerailMaths.turnFor(assembly, controls, bogeyAxes, !NO_TURN);
            Rotation turnBy = turn == null ? Rotation.NONE : turn;

            boolean ready = turn != null
                    && shape == RerailMaths.Shape.LINED_UP
                    && !bogeys.isEmpty();

            BlockPos upNormal = BlockPos.containing(track.getUpNormal(level, trackPos, trackState));
            // frontSeat is the first track block past the station in the assembly direction,
            // lifted by the track's up normal rounded to a block offset.
            BlockPos frontSeat = trackPos.relative(assembly).offset(upNormal);

            // The anchor is the bogey nearest the station after turning, and Recovery.baseFor
            // derives the placement base from frontSeat and that anchor.
            BlockPos anchorLocal = ready ? stationMost(bogeys, assembly, turnBy) : null;
            BlockPos base = ready ? Recovery.baseFor(frontSeat, anchorLocal, turnBy) : null;

            // Each check runs only if the one before it passed: clear needs bogeysOnTrack, and
            // bogeysOnTrack needs ready.
            boolean bogeysOnTrack = ready
                    && onCreatesRun(level, bogeys, base, turnBy, trackPos, assembly, upNormal, trackState, track);
            boolean clear = bogeysOnTrack && destinationClear(level, held, base, turnBy);

            RerailMaths.Verdict verdict = RerailMaths.decide(RerailMaths.Target.RUN, bogeys.size(),
                    !controls.isEmpty(), shape, turn != null, bogeysOnTrack, clear);
            // A verdict that places fills in position, anchor and turn; any other verdict returns
            // them empty while still reporting counts and axes.
            boolean go = RerailMaths.places(verdict);
            return new Plan(verdict,
                    go ? frontSeat : null,
                    go ? anchorLocal : null,
                    go ? turnBy : Rotation.NONE,
                    bogeys.size(), axisWanted, axisGot);
        } catch (RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn(
                    "[CTF] the station re-rail check threw and is inert for this click ({}); "
                            + "the piece can still be put down the old way, away from a station.", e.toString());
            return Plan.refusal(RerailMaths.Verdict.NO_STATION, 0, "?", "?");
        }
    }

    /**
     * Checks run in order: a clicked station listed in the assembly areas, then any area near the
     * click or drop point, then (unless NO_RUN_CLICK) a clicked station block, then clicked track,
     * then nothing. The first match wins.
     */
    static Found targetOf(ServerLevel level, BlockPos clicked, BlockPos where) {
        // Create's per-level map from a station's position to its assembly box; it is null when
        // the level has none.
        Map<BlockPos, BoundingBox> areas = StationBlockEntity.assemblyAreas.get(level);
        if (areas != null) {

            if (!NO_RUN_CLICK
                    && areas.containsKey(clicked) && level.isLoaded(clicked)
                    && level.getBlockEntity(clicked) instanceof StationBlockEntity s) {
                return new Found(RerailMaths.Target.RUN, s);
            }
            for (Map.Entry<BlockPos, BoundingBox> e : areas.entrySet()) {
                BoundingBox box = e.getValue();
                if (box == null) {
                    continue;
                }
                // With NO_RUN_CLICK only the drop point counts. Otherwise a click within one block
                // of the box also counts as near, which lets a click on the station's edge-point
                // track just outside the box reach the hit test.
                boolean near = NO_RUN_CLICK
                        ? box.isInside(where)
                        : box.inflatedBy(1).isInside(clicked) || box.isInside(where);
                // isLoaded is checked before getBlockEntity, so only loaded positions are queried.
                if (!near || !level.isLoaded(e.getKey())) {
                    continue;
                }
                if (!(level.getBlockEntity(e.getKey()) instanceof StationBlockEntity s)) {
                    continue;
                }
                boolean hit = NO_RUN_CLICK
                        || box.isInside(clicked) || box.isInside(where)
                        || clicked.equals(s.edgePoint.getGlobalPosition());
                if (hit) {
                    return new Found(RerailMaths.Target.RUN, s);
                }
            }
        }
        if (NO_RUN_CLICK) {
            return new Found(RerailMaths.Target.NOTHING, null);
        }
        if (level.getBlockEntity(clicked) instanceof StationBlockEntity s) {

            // A clicked station that is not among the assembly areas is a run only while it is
            // assembling.
            return s.isAssembling()
                    ? new Found(RerailMaths.Target.RUN, s)
                    : new Found(RerailMaths.Target.IDLE_STATION, null);
        }
        if (level.getBlockState(clicked).getBlock() instanceof ITrackBlock) {
            return new Found(RerailMaths.Target.RAIL, null);
        }
        return new Found(RerailMaths.Target.NOTHING, null);
    }

    /**
     * Returns local positions of bogey blocks, in the held map's iteration order.
     */
    private static List<BlockPos> bogeysIn(Map<BlockPos, Recovery.Held> held) {
        List<BlockPos> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Recovery.Held> e : held.entrySet()) {
            if (e.getValue().state().getBlock() instanceof AbstractBogeyBlock) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Records each controls block's facing, or null when FACING is absent.
     */
    private static List<Direction> controlsIn(Map<BlockPos, Recovery.Held> held) {
        List<Direction> out = new ArrayList<>();
        for (Recovery.Held h : held.values()) {
            BlockState s = h.state();
            if (s.getBlock() instanceof ControlsBlock) {
                out.add(s.hasProperty(ControlsBlock.FACING)
                        ? s.getValue(ControlsBlock.FACING) : null);
            }
        }
        return out;
    }

    /**
     * Keeps the bogey with the smallest projection on the assembly direction after turning, and
     * ties keep the earlier one. With assembly EAST and turned bogeys at x=2 and x=-3, it picks
     * the one at -3.
     */
    private static BlockPos stationMost(List<BlockPos> bogeys, Direction assembly, Rotation turn) {
        BlockPos best = bogeys.get(0);
        for (BlockPos b : bogeys) {
            if (along(Recovery.turned(b, turn), assembly) < along(Recovery.turned(best, turn), assembly)) {
                best = b;
            }
        }
        return best;
    }

    /**
     * Dot product with the direction's unit step; for example (3,0,-2) with NORTH (0,0,-1) gives
     * 2.
     */
    private static int along(BlockPos p, Direction d) {
        return p.getX() * d.getStepX() + p.getY() * d.getStepY() + p.getZ() * d.getStepZ();
    }

    private static boolean onCreatesRun(ServerLevel level, List<BlockPos> bogeys, BlockPos base, Rotation turn,
                                        BlockPos trackPos, Direction assembly, BlockPos upNormal,
                                        BlockState stationTrack, ITrackBlock track) {

        TrackShape wanted = stationTrack.hasProperty(TrackBlock.SHAPE)
                ? stationTrack.getValue(TrackBlock.SHAPE) : null;
        // Only straight XO or ZO station track qualifies; any other shape, or no SHAPE property,
        // fails.
        if (wanted != TrackShape.XO && wanted != TrackShape.ZO) {
            return false;
        }
        int maxLength = AllConfigs.server().trains.maxAssemblyLength.get();
        int furthest = -1;
        for (BlockPos local : bogeys) {
            // rail is the block under the bogey's world position, found by subtracting the up
            // normal.
            BlockPos rail = Recovery.worldPosOf(base, local, turn).subtract(upNormal);
            // Index 0 is the first track block past the station. A rail three blocks east of
            // trackPos with assembly EAST has along 3 and index 2.
            int index = along(rail.subtract(trackPos), assembly) - 1;

            // Rejects rails behind the station, at or past index maxLength-1, or offset sideways
            // or vertically from the line, which the equality check catches even when the
            // projection matches.
            if (index < 0 || index >= maxLength - 1
                    || !rail.equals(trackPos.relative(assembly, index + 1))) {
                return false;
            }
            furthest = Math.max(furthest, index);
        }
        // Every block from the first past the station up to the furthest bogey's rail must match
        // the station's track, so any gap or curve in between fails.
        for (int i = 0; i <= furthest; i++) {
            if (!track.trackEquals(stationTrack, level.getBlockState(trackPos.relative(assembly, i + 1)))) {
                return false;
            }
        }
        // Is false when there are no bogeys, because furthest is still -1.
        return furthest >= 0;
    }

    /**
     * Each held block's destination must be inside build height and replaceable; a single blocked
     * spot fails the whole plan.
     */
    private static boolean destinationClear(ServerLevel level, Map<BlockPos, Recovery.Held> held, BlockPos base,
                                            Rotation turn) {
        for (BlockPos local : held.keySet()) {
            BlockPos target = Recovery.worldPosOf(base, local, turn);
            if (level.isOutsideBuildHeight(target) || !level.getBlockState(target).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }
}
