package calvobex.client;

import calvobex.ClientLinks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Finds out whether Create's bogey <b>visual</b> is being handed a changing angle at all.
 *
 * <p>{@link #ran} is reached from {@code BogeyBlockEntityVisual.updateBogey}. Every bogey block
 * seen that way is checked against {@link BogeyFollow#find}; matched ones are counted and the
 * angle handed to them is collected, unmatched ones standing on a sub-level are recorded with
 * their block id. {@link #tick} sums how far each matched carriage travelled and reports once,
 * after at least 200 ticks and once a carriage has covered {@link #MIN_TRAVEL_BLOCKS} blocks or
 * {@link #TRAVEL_WAIT_CEILING} ticks have passed. {@code -Dctf.noVisualProbe=true} turns it off.
 */
public final class BogeyVisualProbe {

    private BogeyVisualProbe() {}

    /**
     * Read once when the class loads, so the property has to be set at launch; changing it later
     * has no effect.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noVisualProbe");

    // Keyed by the bogey block's position.
    private static final Map<BlockPos, Integer> CALLS = new ConcurrentHashMap<>();
    /**
     * Two-element array holding [min, max]. Only finite angles ever enter it, so a bogey can
     * appear in CALLS with no entry here.
     */
    private static final Map<BlockPos, float[]> SPREAD = new ConcurrentHashMap<>(); // min,max angle
    // Bogey blocks on a sub-level that find could not match, kept with their block id.
    private static final Map<BlockPos, String> UNRESOLVED = new ConcurrentHashMap<>();

    // Distance each matched carriage travelled over the window. Create advances the wheel angle
    // by distance travelled only, so a flat angle means nothing unless the carriage moved.
    private static final Map<BlockPos, Double> TRAVEL = new ConcurrentHashMap<>();
    /**
     * Counts only ticks with a linked carriage. Neither this nor said is reset anywhere but
     * clear().
     */
    private static int ticksSeen;
    private static boolean said;
    /** How far a carriage must have travelled, in blocks, before the report is made. */
    private static final double MIN_TRAVEL_BLOCKS = 5.0;
    /** Ticks to wait for that travel; past this, report anyway and say why. */
    private static final int TRAVEL_WAIT_CEILING = 12_000;
    /**
     * Recomputed every counted tick. The INCONCLUSIVE report reads it to tell whether the window
     * ended at the ceiling.
     */
    private static boolean travelStarved;

    /**
     * Called once per {@code BogeyBlockEntityVisual.updateBogey} with the wheel angle it was
     * given. Only bogeys {@link BogeyFollow#find} matches are counted; unmatched ones on a
     * sub-level are recorded by block id.
     */
    public static void ran(BlockEntity visualOwner, float smoothedAngle) {
        ClientLevel level = Minecraft.getInstance().level;
        if (OFF || said || visualOwner == null || level == null) return;
        // Nothing to measure while no carriage is linked.
        if (ClientLinks.entries().iterator().hasNext() == false) return;
        // Copied with immutable() because the position is used as a map key.
        BlockPos pos = visualOwner.getBlockPos().immutable();
        if (BogeyFollow.find(pos, level) == null) {
            boolean onASubLevel;
            // If the sub-level lookup throws, the bogey is treated as not on a sub-level, so it is
            // not recorded in UNRESOLVED.
            try { onASubLevel = dev.ryanhcode.sable.Sable.HELPER.getContainingClient(pos) != null; }
            catch (RuntimeException e) { onASubLevel = false; }
            if (onASubLevel) {
                // Record which block it was, so the report names it.
                try {
                    String id = BuiltInRegistries.BLOCK.getKey(visualOwner.getBlockState().getBlock()).toString();
                    // putIfAbsent keeps the first id seen for a position.
                    UNRESOLVED.putIfAbsent(pos, id);
                } catch (RuntimeException e) { UNRESOLVED.putIfAbsent(pos, "unknown"); }
            }
            return;
        }
        // Every call is counted, even one with a NaN or infinite angle. That is why SPREAD may
        // have no entry for a counted bogey.
        CALLS.merge(pos, 1, Integer::sum);
        if (Float.isFinite(smoothedAngle)) {
            // The first finite angle seeds both min and max, so a single sample gives a spread of
            // 0.
            float[] range = SPREAD.computeIfAbsent(pos, p -> new float[]{smoothedAngle, smoothedAngle});
            range[0] = Math.min(range[0], smoothedAngle);
            range[1] = Math.max(range[1], smoothedAngle);
        }
    }

    public static void tick(boolean aLinkedCarriageExists) {
        if (OFF || said) return;
        // Ticks without a linked carriage do not count towards the window.
        if (aLinkedCarriageExists == false) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Add this tick's movement of each counted bogey's carriage.
        if (level != null) CALLS.keySet().forEach(pos -> {
            BogeyFollow.Found f = BogeyFollow.find(pos, level);
            if (f == null || f.entity() == null) return;
            // Distance moved this tick, from the previous position to the current one.
            double t = f.entity().getPrevPositionVec().distanceTo(f.entity().position());
            // NaN must not reach the comparison below.
            if (Double.isFinite(t)) TRAVEL.merge(pos, t, Double::sum);
        });
        ticksSeen++;
        double farthest = 0;
        // The largest single carriage total, not a sum. For example, totals of 3.0 and 4.0 give
        // 4.0, which is still below 5 and so still starved.
        for (double d : TRAVEL.values()) farthest = Math.max(farthest, d);
        travelStarved = farthest < MIN_TRAVEL_BLOCKS;
        // Reports at tick 200 if some carriage has already covered 5 blocks by then, at the first
        // later tick it does, or at tick 12000 if none ever does.
        if (ticksSeen < 200 || (travelStarved && ticksSeen < TRAVEL_WAIT_CEILING)) return;
        // Set before any output, so the report is made once until clear().
        said = true;
        if (UNRESOLVED.isEmpty() == false) {
            StringBuilder list = new StringBuilder();
            // ConcurrentHashMap iteration order is unspecified, so the listed order can change
            // between runs.
            UNRESOLVED.forEach((p, id) -> list.append("\n    ").append(id).append("  at ").append(p.toShortString()));
            calvobex.TrainFunctionality.LOG.warn(
                    "[CTF] bogey visual: {} bogey block(s) STANDING ON A SUB-LEVEL were drawn but " +
                            "BogeyFollow.find could not match them to one of Create's CarriageBogeys, so they got no " +
                            "aim correction and no wheel angle. Two things this does NOT say, both of which it used " +
                            "to imply and both of which were wrong once: (1) it is not necessarily the POSITION - " +
                            "find accepts the plot origin and the origin plus bogeySpacing, but it also returns null " +
                            "when the carriage entity is not yet on the client or its Carriage is null, which is " +
                            "normal for a few ticks after a carriage appears; (2) it is not the only way a bogey goes " +
                            "unaimed - correction() also returns null deliberately for an upside-down bogey when " +
                            "-Dctf.noUpsideDownAim=true, and that path does NOT appear here because find matched. " +
                            "Check for a '[CTF] the bogey at ... is UPSIDE DOWN' line before reading anything into this " +
                            "one. The positions:{}", UNRESOLVED.size(), list);
        }
        // No matched bogey was ever counted. The UNRESOLVED warning above may still have been
        // printed.
        if (CALLS.isEmpty()) {
            calvobex.TrainFunctionality.LOG.warn(
                    "[CTF] bogey visual: in {} client ticks WITH A BUILDABLE CARRIAGE PRESENT, Create's " +
                            "BogeyBlockEntityVisual.updateBogey was called ZERO times for any bogey block OF A BUILDABLE " +
                            "TRAIN (bogeys elsewhere in the world are not counted and never were the question) for any " +
                            "bogey block. Nothing is updating a plot bogey's visual, so no wheel angle reaches its " +
                            "geometry no matter what getVirtualAngle returns - the wheel mirror cannot be the reason the " +
                            "wheels look static, and the place to look is why these blocks have no live Flywheel visual " +
                            "(backend, chunk visualisation, or Create using its block-entity RENDERER instead).", ticksSeen);
            return;
        }
        int totalCalls = 0;
        int busiestCount = 0;
        BlockPos busiest = null;
        for (var e : CALLS.entrySet()) {
            totalCalls += e.getValue();
            // Strictly greater, so a tie keeps whichever entry iteration reached first. Every
            // count is at least 1, so busiest is never null here.
            if (e.getValue() > busiestCount) { busiestCount = e.getValue(); busiest = e.getKey(); }
        }
        // range is null when the busiest bogey only ever got non-finite angles. spread is then
        // NaN, which fails both "< 30" tests and is reported on its own below.
        float[] range = busiest == null ? null : SPREAD.get(busiest);
        double spread = range == null ? Double.NaN : range[1] - range[0];
        double distance = busiest == null ? 0 : TRAVEL.getOrDefault(busiest, 0.0);
        // Spread under 30 degrees together with under 1 block travelled counts as inconclusive.
        if (range != null && spread < 30d && distance < 1d) {
            // A flat angle on a carriage that barely moved says nothing either way.
            calvobex.TrainFunctionality.LOG.info(
                    "[CTF] bogey visual: INCONCLUSIVE{}. In {} client ticks updateBogey ran {} time(s) across " +
                            "{} bogey block(s) (busiest {} with {} calls) and the angle it was handed moved only {} " +
                            "degrees - but that carriage travelled just {} blocks in the whole window. Create advances " +
                            "wheelAngle from distance travelled alone, so a flat angle is the RIGHT answer for a " +
                            "carriage that did not move, and this reading says nothing about the mirror either way. " +
                            "Drive the train a few blocks and look again.",
                    travelStarved
                            ? " BECAUSE NOTHING WAS DRIVEN - this window waited " + TRAVEL_WAIT_CEILING + " ticks for the "
                            + "carriage to cover " + MIN_TRAVEL_BLOCKS + " blocks and gave up, so it is a report about the "
                            + "window and NOT about the wheels" : "",
                    ticksSeen, totalCalls, CALLS.size(), busiest.toShortString(), busiestCount,
                    String.format("%.1f", spread), String.format("%.2f", distance));
            return;
        }
        // Same flat angle, but the carriage moved at least 1 block, so this one is reported as a
        // warning.
        if (range != null && spread < 30d) {
            calvobex.TrainFunctionality.LOG.warn(
                    "[CTF] bogey visual: in {} client ticks updateBogey ran {} time(s) across {} bogey block(s) " +
                            "(busiest {} with {} calls, about {} per tick) - BUT the angle it was handed only " +
                            "ever moved {} degrees (from {} to {}) WHILE THAT CARRIAGE TRAVELLED {} BLOCKS. A constant " +
                            "angle draws a static wheel, because a bogey visual turns its wheels by it (Create's own " +
                            "StandardBogeyVisual spins about local X; Steam 'n Rails' MonoBogeyDisplay about Y - " +
                            "the axis differs by style, so do not read one into the other). The travel figure is " +
                            "what makes this worth acting on: the parked-carriage explanation is ruled out by " +
                            "measurement, not by asking the reader to remember it. One thing this still does NOT mean: " +
                            "a block only reaches this count when BogeyFollow.find ALREADY MATCHED it, so it can never " +
                            "mean 'the mirror is not finding the CarriageBogey' - it said exactly that for a while and " +
                            "the sentence was self-contradictory.",
                    ticksSeen, totalCalls, CALLS.size(), busiest.toShortString(), busiestCount,
                    String.format("%.2f", (double) busiestCount / ticksSeen), String.format("%.1f", spread),
                    String.format("%.1f", range[0]), String.format("%.1f", range[1]), String.format("%.2f", distance));
            return;
        }
        // No finite angle ever reached the busiest bogey, so there is no spread to judge.
        if (range == null) {
            calvobex.TrainFunctionality.LOG.warn(
                    "[CTF] bogey visual: in {} client ticks updateBogey ran {} time(s) across {} bogey block(s), " +
                            "but the busiest ({} with {} calls) was only ever handed non-finite wheel angles (NaN or " +
                            "infinite). No usable angle is reaching that bogey's geometry.",
                    ticksSeen, totalCalls, CALLS.size(), busiest.toShortString(), busiestCount);
            return;
        }
        // Reached when the spread is 30 degrees or more.
        calvobex.TrainFunctionality.LOG.info(
                "[CTF] bogey visual: in {} client ticks, updateBogey ran {} time(s) across {} bogey block(s); the " +
                        "busiest was {} with {} call(s), about {} per tick, and the angle it was handed moved {} " +
                        "degrees. So a changing angle IS being carried into the bogey's geometry every frame, and " +
                        "Create turns the wheels with it (rotateXDegrees). A wheel that still looks static is then " +
                        "the bogey STYLE's own model or visual, or the render backend - not this mod failing to supply " +
                        "the angle.", ticksSeen, totalCalls, CALLS.size(),
                busiest == null ? "n/a" : busiest.toShortString(), busiestCount,
                String.format("%.2f", (double) busiestCount / ticksSeen), String.format("%.1f", spread));
    }

    /** Forgets everything measured, so the next session reports again. */
    public static void clear() {
        CALLS.clear();
        SPREAD.clear();
        UNRESOLVED.clear();
        TRAVEL.clear();
        ticksSeen = 0;
        // Resetting said lets the next session produce a new report.
        said = false;
        travelStarved = false;
    }
}
