/*
 * Client-side measurements of how Create carriages and the Sable sub-levels that stand in for
 * their built bodies are drawn, written to the log as "[CTF]" lines. onClientTick drives
 * everything: it counts ticks and may close the client, then, while a world and player exist, runs
 * the rotation check, the wheel check, the sleeper measurement and the bogey visual probe, each
 * behind its own failure latch. After that come periodic position reports and an optional
 * screenshot. Per-carriage state lives in static maps keyed by entity id, and the rotation check
 * also samples the rail gap and prints the throttled high-water summaries. forgetSession resets
 * the per-session reports; sleeperDrawnAt is an entry point called with an entity's
 * camera-relative draw position.
 */
package calvobex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.entity.CarriageBogey;

import calvobex.BogeyAim;
import calvobex.ClientLinks;
import calvobex.RailGapMaths;
import calvobex.SubLevelLinks;
import calvobex.TrainFunctionality;
import calvobex.mixin.CarriageBogeyAccessor;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.SableClientConfig;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Client-side diagnostics. The full set is off unless {@code -Dctf.clientDiag=true}; the
 * sleeper measurement alone can be switched on with {@code -Dctf.sleeperDiag=true}.
 *
 * <p>Log lines all start with {@code [CTF]}.
 *
 * <p>To make the client stop by itself, use both:
 * {@code -Dctf.clientDiagExit=true -Dctf.clientDiagTicks=600}.
 */
public final class ClientDiag {

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case.
     */
    private static final boolean ON = Boolean.getBoolean("ctf.clientDiag");
    // Narrower than ON: just the sleeper measurement, without the other reports.
    private static final boolean SLEEPER_ON = Boolean.getBoolean("ctf.sleeperDiag");
    // A separate latch from probeBroken: each instrument can go quiet without taking the
    // others with it.
    private static boolean sleeperDiagBroken;
    // Set with a logged reason rather than swallowed, so a dead instrument says so.
    private static boolean probeBroken;

    /**
     * Run with {@code -Dctf.clientDiagExit=true -Dctf.clientDiagTicks=N} (together with
     * {@code -Dctf.clientDiag=true}) and the client logs a line and quits on its own after
     * {@code N} client ticks.
     */
    private static final boolean EXIT = Boolean.getBoolean("ctf.clientDiagExit") && Boolean.getBoolean("ctf.clientDiag");
    /**
     * Falls back to 500 when the property is absent or is not an integer.
     */
    private static final int EXIT_AFTER_TICKS = Integer.getInteger("ctf.clientDiagTicks", 500);
    /**
     * Counts only ticks with a world and player while the full set is on; it sets the report
     * cadence and is the clock SHOT_AT is compared against.
     */
    private static int ticks;

    /**
     * Ask Minecraft for a screenshot of its own window at this diagnostic tick, into the game
     * directory. Zero means never.
     */
    private static final int SHOT_AT = Integer.getInteger("ctf.clientShot", 0);

    /**
     * Counts every client tick, whether or not a world is loaded; the exit timer runs on this.
     */
    private static int lifeTicks;

    /**
     * Static members only; never instantiated.
     */
    private ClientDiag() {}

    /**
     * Checked each tick before the sleeper measurement, so either property alone turns it on.
     */
    public static boolean sleeperEnabled() {
        return ON || SLEEPER_ON;
    }

    /**
     * Only the full set; sleeperEnabled is the wider test.
     */
    public static boolean enabled() {
        return ON;
    }

    /**
     * Stays -1 until the exit threshold is reached; once it holds a tick count, leaveAndClose
     * keeps returning true without logging or exiting again.
     */
    private static int haltAt = -1;

    /**
     * Runs the instruments in a fixed order: the exit check, then the world-dependent checks, then
     * the latched instruments, then the full-set reports. Each stage can end the tick early for
     * everything after it.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counted before the world check, so the exit timer also runs on a title screen or while a
        // world is loading.
        lifeTicks++;
        // Once the exit threshold is reached, no other instrument runs on that tick or any later
        // one.
        if (EXIT && leaveAndClose(mc)) {
            return;
        }
        // Everything below dereferences mc.level, and several checks dereference it without
        // testing it again.
        if (mc.level == null || mc.player == null) {
            return;
        }
        // The rotation and wheel checks catch their own failures and run even when only the
        // sleeper flag is set; ctf.noRotationCheck is what turns them off.
        checkRotation(mc);
        checkWheels(mc);
        // When the measurement throws, the latch stops it for the rest of the JVM; forgetSession
        // does not reopen it.
        if (sleeperEnabled() && !sleeperDiagBroken) {
            try {
                checkSleepers(mc);
            } catch (RuntimeException | LinkageError e) {
                sleeperDiagBroken = true;
                TrainFunctionality.LOG.warn("[CTF] the sleeper measurement threw and has switched itself off for this session. It is an instrument, so nothing a player sees is affected - but it is now measuring nothing.",
                        e);
            }
        }
        if (!probeBroken) {
            try {
                // The argument tells the probe whether any carriage is currently linked to a
                // sub-level.
                BogeyVisualProbe.tick(ClientLinks.entries().iterator().hasNext());
            } catch (RuntimeException | LinkageError e) {
                probeBroken = true;
                TrainFunctionality.LOG.warn("[CTF] the bogey visual probe threw and has switched itself off for this session. It is an instrument, so nothing a player sees is affected - but the '[CTF] bogey visual' line will not appear, and its absence now means this rather than 'the wheels were fine'.",
                        e);
            }
        }
        // With only the sleeper flag set, processing ends here, so ticks never advances and
        // neither the position reports nor the screenshot happen.
        if (!ON) {
            return;
        }
        ticks++;
        // Every 5 ticks for the first 100, then once a second.
        if (ticks < 100 ? ticks % 5 == 0 : ticks % 20 == 0) {
            // A null container is not a reason to skip the loop: each link then gets the "missing"
            // line instead.
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            for (Map.Entry<Integer, BlockPos> link : ClientLinks.entries()) {
                Entity entity = mc.level.getEntity(link.getKey());
                BlockPos origin = link.getValue();
                if (!(entity instanceof AbstractContraptionEntity ace) || container == null) {
                    TrainFunctionality.LOG.info("[CTF] client diag t={}: carriage {} is marked replaced but the entity/container is missing",
                            ticks, link.getKey());
                    continue;
                }
                // Scans every sub-level and keeps the last one whose plot centre matches the
                // carriage's plot origin, not the first.
                SubLevel found = null;
                for (SubLevel candidate : container.getAllSubLevels()) {
                    if (candidate.getPlot().getCenterBlock().equals(origin)) {
                        found = candidate;
                    }
                }
                if (found == null) {
                    TrainFunctionality.LOG.info("[CTF] client diag t={}: carriage {} is replaced but the client has no sub-level at plot {} (yet)",
                            ticks, link.getKey(), origin);
                    continue;
                }
                // The carriage's local point (0.5, 0.5, 0.5) taken to world space at partial tick
                // 1.0 is where the carriage places that point at the end of the tick. The plot
                // origin block centre is the same point in the sub-level's own coordinates.
                Vec3 expected = ace.toGlobalVector(new Vec3(0.5, 0.5, 0.5), 1.0F);
                Vec3 plotPoint = new Vec3(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5);
                // The plot point is carried through the logical pose and, for a client sub-level,
                // also through its render pose. When there is no render pose the logical result
                // stands in for both.
                Vec3 drawn = found.logicalPose().transformPosition(plotPoint);
                Vec3 rendered = found instanceof ClientSubLevel renderSub
                        ? renderSub.renderPose().transformPosition(plotPoint) : drawn;
                TrainFunctionality.LOG.info("[CTF] client diag t={}: drawn sub-level is {} blocks from its carriage (render pose {}, logical pose {}) | offset render-expected=({}, {}, {}) | finalized={}",
                        ticks,
                        String.format("%.3f", rendered.distanceTo(expected)),
                        String.format("%.3f", rendered.distanceTo(expected)),
                        String.format("%.3f", drawn.distanceTo(expected)),
                        String.format("%.2f", rendered.x - expected.x),
                        String.format("%.2f", rendered.y - expected.y),
                        String.format("%.2f", rendered.z - expected.z),
                        found instanceof ClientSubLevel clientSub && clientSub.isFinalized());
                // describeDoors writes lines only the first time it sees a given plot origin, so
                // this costs nothing on later reports.
                describeDoors(mc, origin, link.getKey());
            }
        }
        // Fires on the one diagnostic tick equal to SHOT_AT; ticks only rises, so at most one
        // screenshot per run. The default of zero never matches because ticks starts at one.
        if (SHOT_AT > 0 && ticks == SHOT_AT) {
            try {
                // The callback logs the message Minecraft returns once the grab completes or
                // fails; failures thrown directly are caught below.
                Screenshot.grab(mc.gameDirectory, "ctf-bogey-" + ticks + ".png", mc.getMainRenderTarget(),
                        component -> TrainFunctionality.LOG.info("[CTF] screenshot: {}", component.getString()));
            } catch (RuntimeException | LinkageError e) {
                TrainFunctionality.LOG.warn("[CTF] could not take the screenshot", e);
            }
        }
    }

    /**
     * Returns false until lifeTicks reaches the threshold. On the first tick at or past it, the
     * tick is recorded in haltAt, a line is logged and the JVM exits with status 0. For example,
     * with the default of 500 this happens on the 500th client tick.
     */
    private static boolean leaveAndClose(Minecraft mc) {
        if (lifeTicks < EXIT_AFTER_TICKS) {
            return false;
        }
        if (haltAt < 0) {
            haltAt = lifeTicks;
            TrainFunctionality.LOG.info("[CTF] client diag: done after {} ticks, closing cleanly", lifeTicks);
            System.exit(0);
        }
        return true;
    }

    /**
     * Turns off both the rotation check and the wheel check.
     */
    private static final boolean NO_ROTATION_CHECK = Boolean.getBoolean("ctf.noRotationCheck");
    // Degrees out of line at which the step report speaks, once per step per carriage.
    private static final double[] STEPS = {5.0, 15.0, 30.0, 60.0};
    /**
     * In degrees. A carriage must have turned at least this far from its first seen orientation
     * before it earns the confirming rotation line, a high-water entry or a bogey-aim report. The
     * default is 15.
     */
    private static final double MIN_TURN = Double.parseDouble(System.getProperty("ctf.rotationCheckMinTurn", "15"));
    /**
     * Per carriage, the index in STEPS of the next threshold still unreported. An entry appears
     * only once a step warning fires, and the rotation check stops entirely once more than 64
     * carriages have one.
     */
    private static final Map<Integer, Integer> REPORTED = new HashMap<>();
    /**
     * Per carriage: {worst drawn-vs-carriage angle, the corner gap at that moment, the carriage
     * turn at that moment}.
     */
    private static final Map<Integer, double[]> WORST = new HashMap<>();
    /**
     * The rotationTicks value at the last high-water summary, so summaries come at most once every
     * 600.
     */
    private static int worstSaidAt;
    /**
     * Carriages whose confirming rotation line has been logged this session.
     */
    private static final Set<Integer> CONFIRMED = new HashSet<>();
    /**
     * Carriages whose bogey-aim report has been logged this session.
     */
    private static final Set<Integer> AIM_SAID = new HashSet<>();
    /**
     * The rotationTicks value at which each carriage first reached the settle test.
     */
    private static final Map<Integer, Integer> FIRST_SEEN = new HashMap<>();
    /**
     * Measured in rotationTicks, but the check body only runs on every tenth one. A carriage
     * stamped at T is therefore skipped at T+10, T+20 and T+30 and first judged at T+40, on its
     * fifth look.
     */
    private static final int SETTLE_TICKS = 40;
    /**
     * Set once per JVM; forgetSession leaves it alone, so the announcement is never repeated.
     */
    private static boolean announced;
    /**
     * Shared by the rotation and wheel checks: whichever fails first logs its warning, and a later
     * failure of the other logs nothing.
     */
    private static boolean complained;
    /**
     * Counts checkRotation calls that get past its disable guard; forgetSession resets it to zero.
     */
    private static int rotationTicks;
    /**
     * Counts the same calls but is never reset; pose ages are measured in it.
     */
    private static int clientTicks;
    /**
     * The orientation this mod wanted for each carriage the first time it was sampled; every later
     * carriage turn is measured from it.
     */
    private static final Map<Integer, Quaterniond> FIRST_ORIENTATION = new HashMap<>();
    /**
     * Fixed the first time BogeyAim.axisOf returns an axis and never replaced.
     */
    private static final Map<Integer, Vector3dc> TURN_AXIS = new HashMap<>();
    /**
     * The reference orientation and game time the turn rate is measured from.
     */
    private static final Map<Integer, Quaterniond> PREV_WANT = new HashMap<>();
    private static final Map<Integer, Long> PREV_WANT_TICK = new HashMap<>();
    /**
     * The last orientation received from the interpolator that differed from the one before it,
     * and the clientTicks value when it arrived.
     */
    private static final Map<Integer, Quaterniond> LAST_RECEIVED = new HashMap<>();
    private static final Map<Integer, Integer> RECEIVED_AT = new HashMap<>();

    /**
     * Asks for the partial tick with ignore-freeze off exactly when the tick-rate manager freezes
     * this entity. Without a level, the entity counts as not frozen.
     */
    private static float entityPartialTick(Minecraft mc, Entity entity) {
        boolean frozen = mc.level != null && mc.level.tickRateManager().isEntityFrozen(entity);
        return mc.getTimer().getGameTimeDeltaPartialTick(!frozen);
    }

    /**
     * The terrain clock never ignores freeze and the sub-level clock always does. The rotation log
     * prints both next to the carriage's clock.
     */
    private static float terrainPartialTick(Minecraft mc) {
        return mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    private static float sublevelPartialTick(Minecraft mc) {
        return mc.getTimer().getGameTimeDeltaPartialTick(true);
    }

    // The orientation the sub-level is drawn at, interpolated between its last and current pose.
    private static Quaterniond drawnOrientation(ClientSubLevel sub, float partialTick) {
        Quaterniond last = new Quaterniond(sub.lastPose().orientation());
        Quaterniond now = new Quaterniond(sub.logicalPose().orientation());
        Quaterniond drawn = last.slerp(now, partialTick, new Quaterniond());
        boolean finite = Double.isFinite(drawn.x) && Double.isFinite(drawn.y) && Double.isFinite(drawn.z)
                && Double.isFinite(drawn.w);
        return finite ? drawn.normalize() : now;
    }

    /**
     * Builds the pose as drawn at this partial tick: position lerped from the last to the current
     * pose, orientation from drawnOrientation, the current rotation point and unit scale. For
     * example, with last x 10, current x 14 and partial tick 0.25, the drawn x is 11.
     */
    private static Pose3d drawnPoseOf(ClientSubLevel sub, float partialTick) {
        Pose3dc last = sub.lastPose();
        Pose3d now = sub.logicalPose();
        Vector3d pos = new Vector3d(last.position()).lerp(new Vector3d(now.position()), partialTick);
        return new Pose3d(pos, drawnOrientation(sub, partialTick), new Vector3d(now.rotationPoint()),
                new Vector3d(1.0, 1.0, 1.0));
    }

    /**
     * In blocks; the default is 0.35. Gaps above it get an individual line, and smaller ones still
     * feed the high-water.
     */
    private static final double SLEEPER_GAP = Double.parseDouble(System.getProperty("ctf.sleeperGap", "0.35"));
    /**
     * Entity ids that already had their individual sleeper line; add returning false keeps each to
     * one line per JVM.
     */
    private static final Set<Integer> SLEEPERS_TOLD = new HashSet<>();
    /**
     * Starts at zero, so worstSleeperLine returns null until some sleeper has shown a positive
     * gap.
     */
    private static double worstSleeperGap;
    private static String worstSleeper = "";

    /**
     * Measures every sleeping living entity whose bed lies inside a client sub-level. The bed
     * centre goes through the drawn pose, and the sleeper's own position goes through it too only
     * when it looks like plot coordinates. The gap is the distance between the two drawn points.
     */
    private static void checkSleepers(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        float partialTick = sublevelPartialTick(mc);
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !living.isSleeping()) {
                continue;
            }
            Optional<BlockPos> bed = living.getSleepingPos();
            if (bed.isEmpty() || !(Sable.HELPER.getContaining(mc.level, bed.get()) instanceof ClientSubLevel sub)) {
                continue;
            }
            Pose3d drawn = drawnPoseOf(sub, partialTick);
            Vector3d bedDrawn = drawn.transformPosition(new Vector3d(bed.get().getX() + 0.5,
                    bed.get().getY() + 0.5, bed.get().getZ() + 0.5));
            // A position this far out is in plot space and still has to be carried through the pose.
            boolean selfIsPlotScale = Math.abs(living.getX()) > 1E06 || Math.abs(living.getZ()) > 1E06;
            // For example, an x of 20,000,000 counts as plot space and is transformed; an x of 300
            // is taken as world space and used unchanged.
            Vector3d selfRaw = new Vector3d(living.getX(), living.getY(), living.getZ());
            Vector3d selfDrawn = selfIsPlotScale ? drawn.transformPosition(new Vector3d(selfRaw))
                    : new Vector3d(selfRaw);
            double gap = selfDrawn.distance(bedDrawn);
            // The Y component of the YXZ Euler angles is the drawn yaw printed in the log line.
            Vector3f euler = new Quaternionf(drawnOrientation(sub, partialTick))
                    .getEulerAnglesYXZ(new Vector3f());
            // The high-water is updated before the threshold test, so gaps too small for an
            // individual line still show in the summary.
            if (gap > worstSleeperGap) {
                worstSleeperGap = gap;
                worstSleeper = String.format("%s %d, %.3f blocks", entity.getType().toShortString(),
                        entity.getId(), gap);
            }
            // The && short-circuits, so an id enters SLEEPERS_TOLD only on a gap past the
            // threshold; smaller gaps never use up its one line.
            if (gap > SLEEPER_GAP && SLEEPERS_TOLD.add(entity.getId())) {
                BlockState state = mc.level.getBlockState(bed.get());
                // When the client's block there has no horizontal facing, the block itself is
                // printed instead of a direction.
                String facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getName()
                        : "(the client has no bed there: " + state.getBlock() + ")";
                TrainFunctionality.LOG.info("[CTF] sleeper: {} {} is DRAWN {} blocks from the bed it is asleep in. Its own position is in {} space ({}); the bed is plot {}, drawn at {}; the sleeper is drawn at {}. The bed faces {}, getBedOrientation says {}, and the sub-level is drawn turned {} degrees about Y. Vanilla then translates the body about 1.5 blocks along the bed's facing while Sable turns the pose stack by the sub-level's orientation at that same point, so a standing offset of about a block means those two disagree. Gaps under {} blocks are not reported.",
                        entity.getType().toShortString(), entity.getId(),
                        String.format("%.3f", gap), selfIsPlotScale ? "PLOT" : "WORLD",
                        String.format("%.2f, %.2f, %.2f", living.getX(), living.getY(), living.getZ()),
                        bed.get().toShortString(),
                        String.format("%.2f, %.2f, %.2f", bedDrawn.x, bedDrawn.y, bedDrawn.z),
                        String.format("%.2f, %.2f, %.2f", selfDrawn.x, selfDrawn.y, selfDrawn.z), facing,
                        living.getBedOrientation(),
                        String.format("%.1f", Math.toDegrees(euler.y)),
                        SLEEPER_GAP);
            }
        }
    }

    /**
     * Per entity id, the model-origin-to-bed distance last logged by sleeperDrawnAt.
     */
    private static final Map<Integer, Double> DRAWN_TOLD = new HashMap<>();

    /**
     * Adds the camera position to the camera-relative vector to get the model origin in world
     * space, then compares it with the bed centre. The bed centre goes through the drawn pose when
     * the bed is inside a client sub-level, and is used raw otherwise, which gives the
     * ordinary-world control.
     */
    public static void sleeperDrawnAt(LivingEntity entity, Vector3f cameraRelative) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        try {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            Vector3d drawnOrigin = new Vector3d(cameraRelative.x + cam.x, cameraRelative.y + cam.y,
                    cameraRelative.z + cam.z);
            Optional<BlockPos> bed = entity.getSleepingPos();
            if (bed.isEmpty()) {
                return;
            }
            float partialTick = sublevelPartialTick(mc);
            Vector3d bedCentre = new Vector3d(bed.get().getX() + 0.5, bed.get().getY() + 0.5, bed.get().getZ() + 0.5);
            // The containing sub-level is looked up again for the cast and the pose report; both
            // rely on the same answer as this instanceof test.
            boolean onSubLevel = Sable.HELPER.getContaining(mc.level, bed.get()) instanceof ClientSubLevel;
            Vector3d bedDrawn = onSubLevel
                    ? drawnPoseOf((ClientSubLevel) Sable.HELPER.getContaining(mc.level, bed.get()), partialTick)
                    .transformPosition(new Vector3d(bedCentre)) : bedCentre;
            String poses = "";
            if (onSubLevel) {
                ClientSubLevel sub = (ClientSubLevel) Sable.HELPER.getContaining(mc.level, bed.get());
                // Compares the yaw of Sable's render pose with the yaw of this file's own
                // interpolation of the logical pose.
                Vector3f renderEuler = new Quaternionf(sub.renderPose().orientation()).getEulerAnglesYXZ(new Vector3f());
                Vector3f logicalEuler = new Quaternionf(drawnOrientation(sub, partialTick))
                        .getEulerAnglesYXZ(new Vector3f());
                poses = String.format(" renderPose yaw %.1f, interpolated-logical yaw %.1f, difference %.1f degrees.",
                        Math.toDegrees(renderEuler.y), Math.toDegrees(logicalEuler.y),
                        Math.toDegrees(renderEuler.y) - Math.toDegrees(logicalEuler.y));
            }
            Vector3d delta = new Vector3d(drawnOrigin).sub(bedDrawn);
            // Only speak again once the distance has moved by a fifth of a block.
            Double last = DRAWN_TOLD.get(entity.getId());
            // For example, with 1.50 last logged, a distance of 1.65 stays silent (0.15 < 0.2),
            // while 1.75 is logged and stored as the new reference.
            if (last != null && Math.abs(last - delta.length()) < 0.2) {
                return;
            }
            DRAWN_TOLD.put(entity.getId(), delta.length());
            TrainFunctionality.LOG.info("[CTF] sleeper drawn: {} {} ({}) - its model origin is {} blocks from the centre of the bed it is asleep in (dx {}, dy {}, dz {}). Model origin {}, bed drawn at {}. Vanilla translates a sleeper's body about 1.5 blocks along the bed's facing, so a number near 1.5 is vanilla doing its normal thing; compare the two lines before calling either wrong.",
                    entity.getType().toShortString(), entity.getId(),
                    onSubLevel ? "ON A SUB-LEVEL" : "ordinary world (the control)",
                    String.format("%.3f", delta.length()),
                    String.format("%.3f", delta.x), String.format("%.3f", delta.y),
                    String.format("%.3f", delta.z),
                    String.format("%.2f, %.2f, %.2f", drawnOrigin.x, drawnOrigin.y, drawnOrigin.z),
                    String.format("%.2f, %.2f, %.2f", bedDrawn.x, bedDrawn.y, bedDrawn.z) + poses);
        } catch (RuntimeException | LinkageError e) {
            // No latch here: every call that fails logs its own warning.
            TrainFunctionality.LOG.warn("[CTF] sleeper drawn: could not work out where {} was drawn",
                    entity.getId(), e);
        }
    }

    /**
     * Returns null while no positive gap has been seen; the high-water summary prints it only when
     * it is not null.
     */
    static String worstSleeperLine() {
        return worstSleeperGap <= 0.0 ? null
                : String.format("the furthest a sleeper was drawn from its bed: %s (individual lines appear only past %.2f)",
                worstSleeper, SLEEPER_GAP);
    }

    /**
     * Every tenth call walks the linked carriages, compares the orientation this mod wants for
     * each with the orientation Sable draws, and records figures. It logs a confirmation, step
     * warnings and a periodic high-water, and also samples the rail gap and bogey aim along the
     * way.
     */
    private static void checkRotation(Minecraft mc) {
        // The 64 cap counts carriages that have had a step warning.
        if (NO_ROTATION_CHECK || REPORTED.size() > 64) {
            return;
        }
        // clientTicks advances on every call, even those that do no work below.
        clientTicks++;
        // The body runs only when rotationTicks is a multiple of ten.
        if (++rotationTicks % 10 != 0) return;
        try {
            if (!announced) {
                announced = true;
                TrainFunctionality.LOG.info("[CTF] rotation: watching whether buildable trains are DRAWN turned the way their carriages are. A line follows for each carriage once it has been round a bend, whether or not anything is wrong. This line without any of those means no train ever turned; no line at all means the check itself never ran.");
            }
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            // Without a container the call ends silently; the high-water summary is also skipped.
            if (container == null) return;
            for (Map.Entry<Integer, BlockPos> link : ClientLinks.entries()) {
                if (!(mc.level.getEntity(link.getKey()) instanceof AbstractContraptionEntity ace)) continue;
                BlockPos origin = link.getValue();
                SubLevel found = null;
                for (SubLevel candidate : container.getAllSubLevels())
                    if (candidate.getPlot().getCenterBlock().equals(origin)) found = candidate;
                // Only client sub-levels carry lastPose and renderPose, which the drawn figures
                // need.
                if (!(found instanceof ClientSubLevel client)) continue;
                // The three clocks: the carriage's entity partial tick, the sub-level's partial
                // tick, which ignores freeze, and the terrain partial tick, which never does.
                float framePt = entityPartialTick(mc, ace);
                float subPt = sublevelPartialTick(mc);
                float oldFramePt = terrainPartialTick(mc);

                // What this mod asked Sable to draw at this frame, and the same at the end of the tick.
                Pose3d want = SubLevelLinks.drawnTargetPose(ace, found.logicalPose().rotationPoint(), origin, framePt);
                Pose3d wantWholeTick = SubLevelLinks.targetPose(ace, found.logicalPose().rotationPoint(), origin, 1.0F);
                Pose3d drawnPose = drawnPoseOf(client, subPt);
                Quaterniond received = new Quaterniond(found.logicalPose().orientation());
                Quaterniond drawn = drawnOrientation(client, subPt);

                // How far the carriage has turned since it was first seen.
                Quaterniond firstSeen = FIRST_ORIENTATION.computeIfAbsent(link.getKey(),
                        k -> new Quaterniond(want.orientation()));
                // Each figure is an unsigned angle between two orientations: from the first seen
                // pose, from identity, or between wanted and drawn. off is the main
                // drawn-vs-wanted figure.
                double carriageTurn = BogeyAim.angleDeg(firstSeen, want.orientation());
                double carriageFromAxis = BogeyAim.angleDeg(new Quaterniond(), want.orientation());
                double drawnTurn = BogeyAim.angleDeg(new Quaterniond(), drawn);
                double off = BogeyAim.angleDeg(want.orientation(), drawn);
                double offWholeTick = BogeyAim.angleDeg(wantWholeTick.orientation(), drawn);
                double sentTurn = BogeyAim.angleDeg(new Quaterniond(), received);
                // Stays NaN while there is no turn axis; the degenerate-frame test then ignores
                // the rate condition.
                double watermarkRate = Double.NaN;
                // The signed figures are taken about the axis the carriage is actually turning in.
                Vector3dc axis = TURN_AXIS.get(link.getKey());
                if (axis == null) {
                    // axisOf may return null while the turn is too small to define an axis; it is
                    // asked again on the next check.
                    Vector3d foundAxis = BogeyAim.axisOf(firstSeen, want.orientation());
                    if (foundAxis != null) { TURN_AXIS.put(link.getKey(), foundAxis); axis = foundAxis; }
                }
                String signed = "(no turn axis yet - this carriage has not turned enough to have one, so there is no direction to report and the unsigned figures above are all there is)";
                if (axis != null) {
                    double offSigned = BogeyAim.signedDeg(want.orientation(), drawn, axis);
                    double sentSigned = BogeyAim.signedDeg(want.orientation(), received, axis);
                    double rateDegPerTick = 0.0;
                    // The carriage's turn rate, with the reference sample refreshed at most every 5 ticks.
                    Quaterniond prevWant = PREV_WANT.get(link.getKey());
                    // Without a level the game time reads as 0, so nowTick > prevTick fails and no
                    // rate is computed.
                    long nowTick = mc.level == null ? 0L : mc.level.getGameTime();
                    Long prevTick = PREV_WANT_TICK.get(link.getKey());
                    // For example, 3.0 signed degrees between a sample at game time 100 and now,
                    // at 106, gives 0.5 degrees a tick.
                    if (prevWant != null && prevTick != null && nowTick > prevTick)
                        rateDegPerTick = BogeyAim.signedDeg(prevWant, want.orientation(), axis)
                                / (nowTick - prevTick);
                    // The reference is replaced only when it is at least five game ticks old, so
                    // the rate is always taken over a span of five ticks or more, except at the
                    // very first sample.
                    if (prevTick == null || nowTick - prevTick >= 5L) {
                        PREV_WANT.put(link.getKey(), new Quaterniond(want.orientation()));
                        PREV_WANT_TICK.put(link.getKey(), nowTick);
                    }
                    watermarkRate = rateDegPerTick;
                    // The verdict is chosen in order. With no direction to the drift, a rate under
                    // 0.05 degrees a tick means the carriage is barely turning, and otherwise it
                    // is in line. With a direction, matching signs of drift and rate mean the body
                    // is ahead, and opposite signs mean it is behind.
                    String verdict = !BogeyAim.driftHasADirection(offSigned, rateDegPerTick)
                            ? Math.abs(rateDegPerTick) < 0.05
                              ? "the carriage is barely turning, so the sign of the drift means nothing on this frame - take one mid-bend"
                              : "IN LINE - the drift is zero to the resolution this figure is printed at, so there is no direction to report and neither AHEAD nor BEHIND applies. The carriage IS turning, so this is the good outcome rather than a missing measurement"
                            : Math.signum(offSigned) == Math.signum(rateDegPerTick)
                                ? "SAME SIGN AS THE TURN, so the built body is drawn AHEAD of its carriage - it is running past the bend, an OVERSHOOT, and Sable's interpolation delay cannot cause it"
                                : "OPPOSITE SIGN TO THE TURN, so the built body is drawn BEHIND its carriage - a LAG, which is what the interpolation delay predicts";
                    signed = String.format("SIGNED about the carriage's own turn axis: drawn is %+.2f degrees from the carriage, the interpolator is offering %+.2f, and the carriage is turning %+.3f deg/tick - %s",
                            offSigned, sentSigned, rateDegPerTick, verdict);
                }
                // When the interpolator last handed us a different rotation.
                Quaterniond was = LAST_RECEIVED.get(link.getKey());
                // A received orientation counts as new only when it differs from the stored one by
                // more than 0.01 degrees, so repeats of the same pose do not reset its age.
                if (was == null || BogeyAim.angleDeg(was, received) > 0.01) {
                    LAST_RECEIVED.put(link.getKey(), received);
                    RECEIVED_AT.put(link.getKey(), clientTicks);
                }
                // For example, a pose that arrived at clientTicks 200, read at 230, is 30 ticks
                // old. A carriage with no record reads 0.
                int poseAge = clientTicks - RECEIVED_AT.getOrDefault(link.getKey(), clientTicks);
                // Rail gap samples are taken before the settle test, so they start with the
                // carriage's first check.
                checkRailGap(mc, link.getKey(), ace, origin, client, subPt);
                // Both corner gaps use the same drawn pose and differ only in the partial tick
                // used for the carriage's side.
                double corners = worstCornerGap(ace, drawnPose, origin, framePt);
                double cornersWholeTick = worstCornerGap(ace, drawnPose, origin, 1.0F);
                AABB probe = realLocalBox(ace);
                String extent = probe == null
                    ? "unknown (no blocks in the contraption; fell back to a 8x2x8 box)"
                    : String.format("%.0fx%.0fx%.0f blocks", probe.getXsize(), probe.getYsize(), probe.getZsize());
                // Any difference above 0.0001 between the carriage's and the sub-level's partial
                // ticks adds the frozen-tick note to both rotation lines.
                String frozenNote = Math.abs(framePt - subPt) > 0.0001
                    ? String.format(" THE TICK LOOP IS FROZEN: vanilla is drawing the carriage at partialTick %.3f while Sable draws the sub-level at %.3f, because Sable's renderPose asks for the ignore-frozen partial tick and vanilla's LevelRenderer does not. Up to a tick of travel of what is reported above is that, and it IS on screen - but it is not the moving-train drift.", framePt, subPt)
                    : "";

                // Give a newly seen carriage time to settle before judging it.
                if (rotationTicks - FIRST_SEEN.computeIfAbsent(link.getKey(), k -> rotationTicks) < SETTLE_TICKS) continue;
                // Runs only for carriages past the settle period, on every later check; AIM_SAID
                // keeps its report to once a session.
                checkBogeyAim(link.getKey());
                // CONFIRMED.add runs only once the turn reaches MIN_TURN, so a carriage gets one
                // confirming line a session. The closing sentence depends first on off < 5
                // degrees, then on whether the offered pose turned less than 5 degrees.
                if (carriageTurn >= MIN_TURN && CONFIRMED.add(link.getKey()))
                    TrainFunctionality.LOG.info("[CTF] rotation: carriage {} has turned {} degrees since it was first seen ({} from the world axis); Sable's INTERPOLATOR is currently offering a pose turned {} degrees (last changed at most {} ticks ago) and what is DRAWN is turned {} degrees, {} degrees away from the carriage, putting the corners of its {} body {} blocks from where the carriage says they are - every one of those taken at this one frame's partial tick. Measured the old way, carriage at the end of the tick against sub-level at the frame, the same sample reads {} degrees and {} blocks. The clocks this frame: carriage {}, sub-level {}, terrain {} - and THEIR AGREEMENT IS A TAUTOLOGY, not a control: getGameTimeDeltaPartialTick IGNORES its boolean whenever the tick loop is running (it reads `if (!ignoreFrozen && frozen) return 1.0F;` first), so all three are the same field read three times and can only differ under /tick freeze. Do not read equality here as evidence that the measurement is clock-clean; it is evidence of nothing. What DOES make this sample honest is that both sides of the comparison are taken at the same partial tick, which is structural and not a reading. {} | {}",
                        link.getKey(), String.format("%.1f", carriageTurn),
                        String.format("%.1f", carriageFromAxis),
                        String.format("%.1f", sentTurn), poseAge,
                        String.format("%.1f", drawnTurn),
                        String.format("%.1f", off), extent,
                        String.format("%.2f", corners),
                        String.format("%.1f", offWholeTick),
                        String.format("%.2f", cornersWholeTick),
                        String.format("%.3f", framePt), String.format("%.3f", subPt),
                        String.format("%.3f", oldFramePt),
                        (off < 5.0 ? "So the pose the train is drawn FROM is right. Note what this does NOT say: it reads Sable's render pose, not the pixels, so if the train still looks straight on screen the fault is below this - in how the blocks are painted from a correct pose." : sentTurn < 5.0 ? "The turn never reached the client at all - it is the sending, not the drawing." : "The turn reached the client but the pose drawn from is wrong - it is the client's own handling of it.") + frozenNote, signed);

                // Frames where the carriage is barely turning, the offered pose is a half-turn,
                // or the draw offset is still ramping do not count towards the high-water.
                boolean degenerateFrame = !Double.isNaN(watermarkRate) && Math.abs(watermarkRate) < 0.05
                        || Math.abs(sentTurn - 180.0) < 0.01 || DrawOffset.ramping(client);
                // The carriage turn and corner gap are stored together with a new worst angle, so
                // the summary quotes the conditions under which that worst happened.
                if (carriageTurn >= MIN_TURN && !degenerateFrame) {
                    double[] worst = WORST.computeIfAbsent(link.getKey(), k -> new double[]{0.0, 0.0, 0.0});
                    if (off > worst[0]) { worst[0] = off; worst[1] = corners; worst[2] = carriageTurn; }
                }

                // For example, with a stored step of 0 and off = 20, the loop passes 5 and 15,
                // stores 2 and logs one warning. The next warning needs 30 or more, and after step
                // 4 the carriage is never warned about again.
                int step = REPORTED.getOrDefault(link.getKey(), 0);
                if (step >= STEPS.length || off < STEPS[step]) continue;
                while (step < STEPS.length && off >= STEPS[step]) step++;
                REPORTED.put(link.getKey(), step);
                // The closing sentence is chosen by pose age: 10 ticks or more blames the sending,
                // and anything fresher blames the two client-side clocks.
                TrainFunctionality.LOG.warn("[CTF] rotation: the sub-level DRAWN for carriage {} is {} degrees out of line with the carriage itself (carriage turned {} since first seen, {} from the world axis; the pose Sable's interpolator is offering is turned {}, last changed at most {} ticks ago; drawn turned {}), which puts the corners of its {} body {} blocks from where the carriage says they are - every figure taken at this one frame's partial tick. The old end-of-tick comparison reads {} degrees and {} blocks for the same sample. {} | {}",
                        link.getKey(), String.format("%.1f", off),
                        String.format("%.1f", carriageTurn),
                        String.format("%.1f", carriageFromAxis),
                        String.format("%.1f", sentTurn), poseAge,
                        String.format("%.1f", drawnTurn), extent,
                        String.format("%.2f", corners),
                        String.format("%.1f", offWholeTick),
                        String.format("%.2f", cornersWholeTick),
                        (poseAge >= 10
                        ? "What the client holds is at least " + poseAge
                        + " ticks old while the carriage kept turning - look at the sending."
                        : "The pose is current to within a few ticks and is still out of line with the client's own carriage, so the two client-side copies are on different clocks. Sable's interpolator deliberately sits 1.5 ticks behind its newest snapshot and extrapolates past it when there is no newer one; the carriage and its riders are on ordinary entity interpolation.")
                        + frozenNote, signed);
            }
            // Called on every check; sayRailGap throttles itself on its own 600-tick clock.
            sayRailGap();
            // At most one summary every 600 rotationTicks, which is 60 checks.
            if (WORST.isEmpty() || rotationTicks - worstSaidAt < 600) return;
            worstSaidAt = rotationTicks;
            double overall = 0.0;
            // The overall figure is the largest worst angle across all carriages.
            for (double[] w : WORST.values()) overall = Math.max(overall, w[0]);

            // Speak again only while the figures are moving, past the first few times.
            boolean worstMoved = Double.isNaN(saidWorstOverall) || Math.abs(overall - saidWorstOverall) >= WORTH_SAYING_DEGREES;
            String sleeper = worstSleeperLine();
            boolean sleeperMoved = !Objects.equals(sleeper, saidSleeperLine);
            // After three summaries, another is logged only when the overall figure has moved by
            // at least 0.5 degrees since the last one said, or the sleeper line has changed;
            // ctf.noSayCap removes the limit.
            if (!NO_SAY_CAP && worstSaidTimes >= SAY_AT_MOST && !worstMoved && !sleeperMoved) return;
            worstSaidTimes++;
            saidWorstOverall = overall;
            saidSleeperLine = sleeper;
            // One clause per carriage, separated by semicolons, each with its worst angle, corner
            // gap and carriage turn.
            StringBuilder each = new StringBuilder();
            for (Map.Entry<Integer, double[]> e : WORST.entrySet()) {
                double[] w = e.getValue();
                each.append(each.isEmpty() ? "" : "; ").append("carriage ").append(e.getKey())
                    .append(": worst ").append(String.format("%.1f", w[0]))
                    .append(" degrees out of line (").append(String.format("%.2f", w[1]))
                    .append(" blocks at the far corners) at a carriage turn of ")
                    .append(String.format("%.1f", w[2]));
            }
            // The closing sentence falls into one of three bands: under 2 degrees, 2 to 5, and
            // over 5, the last being the first STEPS threshold.
            TrainFunctionality.LOG.info("[CTF] rotation high-water: the worst any buildable train has been drawn out of line with its carriage so far this session is {} degrees. {}. {}",
                    String.format("%.1f", overall), each,
                    overall < 2.0 ? "Under two degrees is in line: a train drawn from a pose this close to its carriage is not the cause of anything a player sees."
                    : overall < 5.0 ? "Between two and five degrees: out of line, but below the threshold the step report above speaks at - which is exactly why this line exists, because the step report would have said nothing."
                    : "Over five degrees, so the step report above has the detail.");
            if (sleeper != null) TrainFunctionality.LOG.info("[CTF] sleeper high-water: {}", sleeper);
        } catch (RuntimeException | LinkageError e) {
            // The rotation check's one warning; because the latch is shared, it also silences a
            // later wheel-check failure.
            if (!complained) {
                complained = true;
                TrainFunctionality.LOG.warn("[CTF] rotation: the check could not run and is giving up; nothing below says anything about how trains are drawn",
                        e);
            }
        }
    }

    // Per carriage: how far it has driven and how far each wheel angle has turned meanwhile.
    private static final class Wheels {
        /**
         * Sum of the distances between successive carriage positions.
         */
        double travelled;
        /**
         * Sums of absolute wrapped angle changes, in degrees, for Create's wheel angle and for the
         * bogey block's.
         */
        double createTurned;
        double blockTurned;
        /**
         * NaN until the first reading, so the first sample only sets the baseline.
         */
        float lastCreateAngle = Float.NaN;
        float lastBlockAngle = Float.NaN;
        Vec3 lastPosition;
        /**
         * Set once a verdict is logged; the carriage is skipped from then on.
         */
        boolean said;
    }

    /**
     * Carriages with wheel records; the check stops once there are more than 64.
     */
    private static final Map<Integer, Wheels> WHEELS = new HashMap<>();
    /**
     * Blocks a carriage must travel before its wheel verdict.
     */
    private static final double WHEEL_REPORT_DISTANCE = 20.0;

    /**
     * Folds a difference into (-180, 180] so a wrap of the angle counts as a small step. Java's %
     * keeps the sign, so 350 becomes -10, -190 becomes 170, and -370 becomes -10.
     */
    private static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        return d > 180.0 ? d - 360.0 : d < -180.0 ? d + 360.0 : d;
    }

    /**
     * Runs every tick, not every tenth. For each linked carriage it accumulates distance travelled
     * and both wheel angles' turning until 20 blocks have been covered, then logs a single
     * verdict.
     */
    private static void checkWheels(Minecraft mc) {
        if (NO_ROTATION_CHECK || WHEELS.size() > 64) {
            return;
        }
        try {
            for (Map.Entry<Integer, BlockPos> link : ClientLinks.entries()) {
                if (!(mc.level.getEntity(link.getKey()) instanceof AbstractContraptionEntity ace)) continue;
                // A record is created for every linked contraption, so the 64 cap counts every
                // carriage seen, with or without a verdict.
                Wheels wheels = WHEELS.computeIfAbsent(link.getKey(), k -> new Wheels());
                if (wheels.said) continue;
                BogeyFollow.Found found = BogeyFollow.find(link.getValue(), mc.level);
                if (found == null) continue;
                // Create's angle is read through the accessor on the bogey found for the plot. The
                // block angle is the bogey block entity's getVirtualAngle at partial tick 1.0, or
                // NaN when there is no such entity at the plot origin.
                float createAngle = ((CarriageBogeyAccessor) found.bogey()).ctf$wheelAngle().getValue();
                float blockAngle = mc.level.getBlockEntity(link.getValue()) instanceof AbstractBogeyBlockEntity bogeyBlock
                        ? bogeyBlock.getVirtualAngle(1.0F) : Float.NaN;
                if (wheels.lastPosition != null) {
                    wheels.travelled += ace.position().distanceTo(wheels.lastPosition);
                }
                if (!Float.isNaN(wheels.lastCreateAngle)) {
                    wheels.createTurned += Math.abs(wrapDegrees(createAngle - wheels.lastCreateAngle));
                }
                // Block turning accumulates only when both the previous and current block readings
                // exist.
                if (!Float.isNaN(wheels.lastBlockAngle) && !Float.isNaN(blockAngle)) {
                    wheels.blockTurned += Math.abs(wrapDegrees(blockAngle - wheels.lastBlockAngle));
                }
                // Baselines are refreshed after accumulating, so each tick adds only its own
                // change.
                wheels.lastPosition = ace.position();
                wheels.lastCreateAngle = createAngle;
                wheels.lastBlockAngle = blockAngle;
                if (wheels.travelled < WHEEL_REPORT_DISTANCE) continue;
                wheels.said = true;
                String travelled = String.format("%.1f", wheels.travelled);
                String create = String.format("%.0f", wheels.createTurned);
                String block = String.format("%.0f", wheels.blockTurned);
                // Verdicts are tried in order: Create's own angle barely moving, then no bogey
                // block, then the block barely moving, then success. For example, 20 blocks with
                // Create at 900 degrees and the block at 10 lands on the third, because 10 < 30.
                if (wheels.createTurned < 30.0) {
                    TrainFunctionality.LOG.warn("[CTF] wheels: carriage {} has driven {} blocks and Create's own wheel angle for its leading bogey turned only {} degrees meanwhile - plain Create would draw these wheels standing still too, so this is Create's client-side carriage not rolling its wheels, not the mirror onto the bogey block (which turned {} degrees).",
                            link.getKey(), travelled, create, block);
                    continue;
                }
                if (Float.isNaN(blockAngle)) {
                    TrainFunctionality.LOG.warn("[CTF] wheels: carriage {} has driven {} blocks and Create's own wheel angle turned {} degrees, but there is no bogey block entity at the plot origin {} for it to show on - the wheels drawn there, if any, cannot be turning.",
                            link.getKey(), travelled, create, link.getValue().toShortString());
                    continue;
                }
                if (wheels.blockTurned < 30.0) {
                    TrainFunctionality.LOG.warn("[CTF] wheels: carriage {} has driven {} blocks and Create's own wheel angle turned {} degrees, but the bogey block on the train reports only {} degrees of it - the mirror (BogeyWheelAngleMixin) is not reaching that block, so its wheels stand still.",
                            link.getKey(), travelled, create, block);
                    continue;
                }
                TrainFunctionality.LOG.info("[CTF] wheels: carriage {} has driven {} blocks; Create's own wheel angle turned {} degrees and getVirtualAngle on the bogey block returns {} degrees of it, so THE MIRROR IS WORKING. This does NOT mean the wheels are turning: getVirtualAngle is the method this mod overrides, so this check is reading its own answer back. Whether any wheel geometry actually rotates is measured by the '[CTF] bogey visual:' line, not by this one.",
                        link.getKey(), travelled, create, block);
            }
        } catch (RuntimeException | LinkageError e) {
            if (!complained) {
                complained = true;
                TrainFunctionality.LOG.warn("[CTF] wheels: the check could not run and is giving up; nothing below says anything about the wheels",
                        e);
            }
        }
    }

    /**
     * Reports a carriage once a session, and only when at least one of its deepest aims comes from
     * a carriage turn of MIN_TURN or more. AIM_SAID.add is the last test, so a carriage is marked
     * only when there is something to report.
     */
    private static void checkBogeyAim(int entityId) {
        List<BogeyFollow.Aim> aims = BogeyFollow.deepestAims(entityId);
        if (aims.isEmpty() || aims.stream().noneMatch(a -> a.carriageTurnDeg() >= MIN_TURN) || !AIM_SAID.add(entityId)) {
            return;
        }
        for (BogeyFollow.Aim each : aims) {
            if (each.carriageTurnDeg() >= MIN_TURN) {
                reportBogeyAim(entityId, each);
            }
        }
    }

    /**
     * The first matching case wins, so the order matters. For example, a track branch with a
     * body-follow of 10, a correction of 20 and a needed 19 passes every earlier test: the
     * correction and the need agree within 5 degrees and it is within 40, so the verdict is that
     * the aim looks right.
     */
    private static void reportBogeyAim(int entityId, BogeyFollow.Aim aim) {
        String verdict;
        // A null branch skips this case rather than failing.
        if (aim.branch() != null && aim.branch().startsWith("FALLBACK")) {
            verdict = "CREATE IS NOT AIMING THIS BOGEY AT THE TRACK, and it says so itself: " + aim.branch()
                    + ". Nothing this mod computes can fix that, because the angle being corrected is already the body's. If the train is merely parked or freshly loaded this may be the rig rather than the game - a derailed train's bogeys follow the body by design - so confirm it on a train that is driving before treating it as a fault.";
        } else if (Math.abs(aim.bodyFollowDeg()) < 2.0) {
            verdict = "the bogey's own yaw happens to equal -90 plus the carriage's yaw here, so it points along the body - but Create reached that from the TRACK branch ("
                    + aim.branch()
                    + "), which means the bogey's own bit of track really does run along the carriage at this point. That is a coincidence of where the train is standing, not a fault, and it is exactly what an earlier version of this check mistook for one.";
        } else if (aim.correctionDeg() > 150.0) {
            verdict = "the correction is a HALF-TURN that nearestHalfTurn could not fold away, so it is not a yaw at all - it is a flip about a horizontal axis, and the bogey is being turned upside down rather than steered. Invisible on a straight because a bogey is symmetric; wrong through a bend because any lead is then applied in a mirrored frame.";
        } else if (aim.correctionDeg() < 2.0 && Math.abs(aim.trackGapDeg()) < 2.0) {
            verdict = "no correction is applied AND none is needed: the bogey block is already drawn pointing within "
                    + String.format("%.1f", Math.abs(aim.trackGapDeg()))
                    + " degrees of where Create wants it, because the sub-level's own rotation plus the block's turn already land on the bogey's track angle. A zero here is the RIGHT answer, not a failure - which is what the needed-correction figure exists to tell apart.";
        } else if (aim.correctionDeg() < 2.0) {
            verdict = "THE AIM MATHS IS WRONG HERE: the bogey needs "
                    + String.format("%.1f", aim.trackGapDeg())
                    + " degrees of correction and is getting none, so the wheels stay with the carriage body. BogeyAim.turn is returning the identity when it should not.";
        } else if (Math.abs(aim.correctionDeg() - Math.abs(aim.trackGapDeg())) > 5.0) {
            verdict = "the correction applied (" + String.format("%.1f", aim.correctionDeg())
                    + " degrees) does not match what the bogey needs ("
                    + String.format("%.1f", aim.trackGapDeg())
                    + "), so the aim is being computed but computed wrongly.";
        } else if (aim.correctionDeg() <= 40.0) {
            verdict = "this is the size a real bogey lead should be, so the aim looks RIGHT here. If the wheels still look wrong on screen the fault is below this, in the drawing.";
        } else {
            verdict = "the correction is larger than any real bogey lead but not a half-turn either, so it is simply wrong.";
        }
        TrainFunctionality.LOG.warn("[CTF] bogey aim through the bend | BOGEY BLOCK {} | carriage {} ({} bogey), turned {} degrees from where it started: correction applied {} degrees | Create's bogey yaw {}, carriage yaw {}, body-follow signature {} | sub-level drawn yaw {}, block turn {}.\n    correction NEEDED {} degrees, correction APPLIED {} degrees\n    Create's own branch: {}\n    HOW SHARPLY THIS CARRIAGE IS CURVING: its two bogeys' track tangents are {} degrees apart. {}\n    {}",
                aim.bogeyBlock(), entityId, aim.leading() ? "leading" : "trailing",
                String.format("%.1f", aim.carriageTurnDeg()),
                String.format("%.1f", aim.correctionDeg()),
                String.format("%.1f", aim.bogeyYaw()),
                String.format("%.1f", aim.carriageYaw()),
                String.format("%.1f", aim.bodyFollowDeg()),
                String.format("%.1f", aim.subLevelYawDeg()),
                String.format("%.1f", aim.blockTurnDeg()),
                String.format("%.1f", aim.trackGapDeg()),
                String.format("%.1f", aim.correctionDeg()), aim.branch(),
                Double.isNaN(aim.bogeySplitDeg()) ? "n/a" : String.format("%.1f", aim.bogeySplitDeg()),
                curveVerdict(aim), verdict);
    }

    /**
     * Describes the curve from the angle between the two bogeys' track tangents. NaN means no
     * reading; the parallel-but-still-needs-correction case on a track branch comes next; then
     * bands under 3, under 10, and the rest. For example, a split of 12 degrees is a real bend,
     * where a correction of roughly 6 is expected.
     */
    private static String curveVerdict(BogeyFollow.Aim aim) {
        double split = Math.abs(aim.bogeySplitDeg());
        if (Double.isNaN(split)) {
            return "The other bogey could not be read, so this says nothing about the curve.";
        }
        if (split < 1.0 && Math.abs(aim.trackGapDeg()) > 1.0 && aim.branch() != null && aim.branch().startsWith("track")) {
            // ModList decides which closing sentence is appended, by whether one particular mod id
            // is loaded.
            String named = ModList.get().isLoaded("movabletracks")
                    ? " Movable Tracks is installed, and it does exactly this: TrackWheelAnimationFix.onEntityTick writes `90 - entity.yaw` (the CARRIAGE BODY's heading) into BOTH bogeys' yaw and pitch by reflection, every client tick, on every carriage. Its own guard (isCarriedByMovingTracks) is computed and then tested one instruction too late, so the write happens whether or not the train is on moving tracks. Verified in movabletracks-1.0.1 bytecode: applyCarriedBogeyPose is invoked at offset 59, above the iload/ifne at 62-63. Its freezeCarriedWheelAnimation config CANNOT switch this off - that option is read further down. To confirm, remove that jar and drive the same curve."
                    : " No mod known to do this is installed, so this one is worth reporting with this line.";
            return "THOSE TWO BOGEYS ARE PARALLEL TO EACH OTHER while this one still needs "
                    + String.format("%.1f", Math.abs(aim.trackGapDeg()))
                    + " degrees of correction to point along its own track, and Create derived its angle from the track rather than falling back to the carriage. That combination is impossible on real track: something outside Create is overwriting both bogeys' angles from the carriage body, and Create's own bogeys are drawn wrong too - this is NOT this mod's doing, and this mod is faithfully reproducing the angles it is given. (The carriage has turned "
                    + String.format("%.1f", aim.carriageTurnDeg())
                    + " degrees in total since it was first drawn, which is a session high-water and NOT a statement about this moment - the correction figure above is.)"
                    + named;
        }
        if (split < 3.0) {
            return "That is nearly parallel: the track under THIS carriage is essentially straight at this moment, whatever the train has done elsewhere, so the bogeys SHOULD look aligned with the body and a tiny correction is right. Plain Create would draw them the same way. To judge the aim, catch a carriage while it is on the sharpest part of a bend - the figure above needs to be 10 degrees or more for there to be anything to see.";
        }
        if (split < 10.0) {
            return "That is a gentle curve; a lead of a few degrees is all this carriage is entitled to.";
        }
        return "That is a real bend, so the correction above should be roughly half this figure. If it is not, the aim is wrong here and this is the case worth reporting.";
    }

    /**
     * Plot origins already searched for doors; cleared by forgetSession.
     */
    private static final Set<BlockPos> DOORS_SAID = new HashSet<>();

    // Lists up to six door blocks around a carriage's plot origin, once per origin.
    private static void describeDoors(Minecraft mc, BlockPos origin, int carriageId) {
        // An immutable copy is the key, so a mutable position passed in cannot later change an
        // entry in the set.
        if (!DOORS_SAID.add(origin.immutable())) {
            return;
        }
        int found = 0;
        // Searches a box 17 by 11 by 17 around the origin. Every loop tests found < 6, so the
        // search stops as soon as six doors are listed.
        for (int dx = -8; dx <= 8 && found < 6; dx++) {
            for (int dy = -4; dy <= 6 && found < 6; dy++) {
                for (int dz = -8; dz <= 8 && found < 6; dz++) {
                    BlockPos at = origin.offset(dx, dy, dz);
                    BlockState state = mc.level.getBlockState(at);
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    // Matches any block whose registry path contains "door", so trapdoors are
                    // listed too.
                    if (id.getPath().contains("door")) {
                        found++;
                        TrainFunctionality.LOG.info("[CTF] door on carriage {}: {} at plot offset {},{},{} -> render shape {} ({})",
                                carriageId, state, dx, dy, dz, state.getRenderShape(),
                                state.getRenderShape() == RenderShape.MODEL
                                ? "drawn from its MODEL, which for a Create door is the vanilla SWUNG one - it cannot slide"
                                : "not drawn from a model, so its sliding panels must come from its block entity renderer");
                    }
                }
            }
        }
        // A plot with none still gets one line, so silence means the search never ran.
        if (found == 0) {
            TrainFunctionality.LOG.info("[CTF] door on carriage {}: none found in the plot around {}",
                    carriageId, origin.toShortString());
        }
    }

    /**
     * ctf.noRailGap turns off both the sampling and the rail gap report.
     */
    private static final boolean NO_RAIL_GAP = Boolean.getBoolean("ctf.noRailGap");
    /**
     * MIN_RAIL_STEP is the slowest anchor step, in blocks a tick, for which a lag-in-ticks figure
     * is computed. MAX_RAIL_STEP is the fastest step before a sample is counted as a teleport and
     * dropped.
     */
    private static final double MIN_RAIL_STEP = Double.parseDouble(System.getProperty("ctf.railMinStep", "0.05"));
    private static final double MAX_RAIL_STEP = Double.parseDouble(System.getProperty("ctf.maxStepPerTick", "8.0"));
    private static final boolean NO_TELEPORT_GUARD = Boolean.getBoolean("ctf.noTeleportGuard");

    /**
     * Formats Sable's client interpolation delay for the log; any failure to read it becomes the
     * exception's class name instead.
     */
    private static String interpolationDelay() {
        try {
            return String.format("%.2f", SableClientConfig.INTERPOLATION_DELAY.get());
        } catch (RuntimeException | LinkageError e) {
            return "unreadable (" + e.getClass().getSimpleName() + ")";
        }
    }

    /*
     * RAIL per carriage: [0] worst lag ticks, [1] its step, [2] at-rest offset (NaN until seen),
     * [3] moving readings, [4] at-rest readings, [5] fastest step, [6] lag ticks at that step,
     * [7] too slow to divide by, [8] worst calibrated, [9] fastest calibrated, [10] worst blocks,
     * [11] its step, [12] block readings, [13] worst blocks calibrated, [14] teleports skipped.
     * CARRIAGE_RAIL: [0] at-rest offset, [1] worst blocks, [2] its step, [3] readings.
     */
    private static final Map<Integer, double[]> RAIL = new HashMap<>();
    /**
     * Laid out as described in the comment above.
     */
    private static final Map<Integer, double[]> CARRIAGE_RAIL = new HashMap<>();
    /**
     * The rotationTicks value at the last rail gap report.
     */
    private static int railSaidAt;
    private static final Map<Integer, double[]> RAIL_SAID = new HashMap<>();
    /**
     * SAY_AT_MOST caps repeats of unchanged lines. A lag line counts as changed when a figure
     * moves by 0.25 ticks, and the high-water when it moves by 0.5 degrees.
     */
    private static final int SAY_AT_MOST = 3;
    private static final double WORTH_SAYING_TICKS = 0.25;
    private static final double WORTH_SAYING_DEGREES = 0.5;
    private static final boolean NO_SAY_CAP = Boolean.getBoolean("ctf.noSayCap");
    /**
     * How many rotation high-water summaries have been logged, and the figures they last said.
     */
    private static int worstSaidTimes;
    private static double saidWorstOverall = Double.NaN;
    private static String saidSleeperLine;

    /**
     * Samples, for one carriage and one tick, how far the drawn body's plot origin lies from the
     * rail anchor of the bogey found for it, measured along the track direction. It keeps the
     * worst and fastest figures in RAIL and, for a leading bogey, the carriage's own gap in
     * CARRIAGE_RAIL.
     */
    private static void checkRailGap(Minecraft mc, int entityId, AbstractContraptionEntity ace, BlockPos origin,
            ClientSubLevel client, float subPt) {
        if (NO_RAIL_GAP) {
            return;
        }
        BogeyFollow.Found found = BogeyFollow.find(origin, mc.level);
        if (found == null || found.bogey() == null || found.carriage() == null) {
            return;
        }
        Vec3 dir = null;
        Vec3 rails;
        try {
            // The track direction runs from the trailing bogey's anchor to the leading one's. It
            // is left null for single-bogey carriages and for anchors under 0.001 apart.
            rails = found.bogey().getAnchorPosition();
            CarriageBogey lead = found.carriage().leadingBogey();
            CarriageBogey trail = found.carriage().isOnTwoBogeys() ? found.carriage().trailingBogey() : null;
            if (lead != null && trail != null) {
                Vec3 a = lead.getAnchorPosition();
                Vec3 b = trail.getAnchorPosition();
                if (a != null && b != null && a.distanceTo(b) > 0.001) {
                    dir = a.subtract(b).normalize();
                }
            }
        } catch (RuntimeException e) {
            return;
        }
        if (rails == null) {
            return;
        }
        Vec3 cur = ace.getAnchorVec();
        Vec3 prev = ace.getPrevAnchorVec();
        // The anchor's movement over this tick; its length is the speed that lag ticks are divided
        // by.
        Vec3 motion = cur.subtract(prev);
        double step = motion.length();
        // For example, with the default limit of 8, a 12-block jump only increments the teleport
        // count and records no figure.
        if (!NO_TELEPORT_GUARD && step > MAX_RAIL_STEP) {
            double[] tp = RAIL.computeIfAbsent(entityId,
                    k -> new double[]{0.0, 0.0, Double.NaN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0});
            tp[14] += 1.0;
            return;
        }
        // Without a two-bogey direction, the direction of travel stands in for the track
        // direction.
        if (dir == null && step > 0.0001) {
            dir = motion.scale(1.0 / step);
        }
        if (dir == null) {
            return;
        }
        // The plot origin block centre carried through the drawn pose at the sub-level's partial
        // tick.
        Vector3d drawn = drawnPoseOf(client, subPt)
                .transformPosition(new Vector3d(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));
        Vec3 gap = new Vec3(drawn.x - rails.x, drawn.y - rails.y, drawn.z - rails.z);
        if (!Double.isFinite(gap.x) || !Double.isFinite(gap.y) || !Double.isFinite(gap.z)) {
            return;
        }
        // The signed component of the gap along the track direction; sideways offsets are left
        // out.
        double alongBlocks = gap.dot(dir);
        Double carriageAlong = null;
        // The carriage side is measured only for the leading bogey. It uses the carriage's local
        // centre at the frame's partial tick plus the same anchor correction worstCornerGap
        // applies.
        if (found.leading()) {
            float framePt = entityPartialTick(mc, ace);
            Vec3 curA = ace.getAnchorVec();
            Vec3 prevA = ace.getPrevAnchorVec();
            double backA = 1.0 - framePt;
            Vec3 viaCarriage = ace.toGlobalVector(new Vec3(0.5, 0.5, 0.5), framePt)
                    .add(new Vec3((prevA.x - curA.x) * backA, (prevA.y - curA.y) * backA,
                    (prevA.z - curA.z) * backA));
            Vec3 cgap = viaCarriage.subtract(rails);
            if (Double.isFinite(cgap.x) && Double.isFinite(cgap.y) && Double.isFinite(cgap.z)) {
                carriageAlong = cgap.dot(dir);
            }
        }
        double[] c = CARRIAGE_RAIL.computeIfAbsent(entityId, k -> new double[]{Double.NaN, 0.0, 0.0, 0.0});
        double[] s = RAIL.computeIfAbsent(entityId,
                k -> new double[]{0.0, 0.0, Double.NaN, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0});
        // At rest: record the constant offset that the moving figures are calibrated against.
        if (step < 0.0001) {
            // Every resting tick overwrites the offsets, so the most recent rest is what later
            // moving samples are calibrated against.
            if (carriageAlong != null) {
                c[0] = carriageAlong;
            }
            s[2] = alongBlocks;
            s[4] += 1.0;
            return;
        }
        // Makes positive mean ahead in the direction of travel: when the train moves against the
        // trailing-to-leading direction, the sign flips.
        double sense = dir.dot(motion) < 0.0 ? -1.0 : 1.0;
        // Recorded with each worst figure so the report can say whether that figure had the
        // at-rest constant subtracted.
        boolean calibratedNow = !Double.isNaN(s[2]);
        if (carriageAlong != null && !Double.isNaN(c[0])) {
            double cblocks = RailGapMaths.signedBlocks(carriageAlong, c[0], true, sense);
            c[3] += 1.0;
            if (Math.abs(cblocks) > Math.abs(c[1])) {
                c[1] = cblocks;
                c[2] = step;
            }
        }
        // The block figure is tracked for every moving sample, including those too slow for a tick
        // figure.
        double blocks = RailGapMaths.signedBlocks(alongBlocks, s[2], calibratedNow, sense);
        s[12] += 1.0;
        if (Math.abs(blocks) > Math.abs(s[10])) {
            s[10] = blocks;
            s[11] = step;
            s[13] = calibratedNow ? 1.0 : 0.0;
        }
        // Steps too slow to divide by are only counted, so a large block gap at walking pace
        // cannot turn into a huge tick figure.
        if (!RailGapMaths.tickFigureAdmissible(step, MIN_RAIL_STEP)) {
            s[7] += 1.0;
            return;
        }
        // The worst tick figure is kept by magnitude. Separately, the figure at the fastest step
        // seen is kept, as it is the least amplified by the division.
        double lagTicks = RailGapMaths.lagTicks(blocks, step);
        s[3] += 1.0;
        if (Math.abs(lagTicks) > Math.abs(s[0])) {
            s[0] = lagTicks;
            s[1] = step;
            s[8] = calibratedNow ? 1.0 : 0.0;
        }
        if (step > s[5]) {
            s[5] = step;
            s[6] = lagTicks;
            s[9] = calibratedNow ? 1.0 : 0.0;
        }
    }

    /**
     * Every 600 rotationTicks, reports each carriage in RAIL. A carriage with no admissible moving
     * reading gets the no-figure line; otherwise it gets the lag line, and possibly the
     * body-versus-carriage comparison before it.
     */
    private static void sayRailGap() {
        if (NO_RAIL_GAP || RAIL.isEmpty() || rotationTicks - railSaidAt < 600) {
            return;
        }
        railSaidAt = rotationTicks;
        for (Map.Entry<Integer, double[]> e : RAIL.entrySet()) {
            double[] s = e.getValue();
            // [0] times the lag line was said, [1]/[2] the figures it last said, [3] times the no-figure line was said.
            double[] said = RAIL_SAID.computeIfAbsent(e.getKey(),
                    k -> new double[]{0.0, Double.NaN, Double.NaN, 0.0});
            // s[3] counts admissible moving readings, so under one means no tick figure exists.
            if (s[3] < 1.0) {
                // The no-figure line is capped at three repeats unless ctf.noSayCap is set.
                if (!NO_SAY_CAP && said[3] >= SAY_AT_MOST) {
                    continue;
                }
                said[3] += 1.0;
                TrainFunctionality.LOG.info("[CTF] rail gap: carriage {} has never been seen moving faster than {} blocks a tick ({} readings at rest, {} too slow to divide by, {} skipped as a teleport), so there is no honest lag figure for it. The two-clock explanation of the drift was CONFIRMED on 7 Oct 2026 by raising Sable's sub_level_snapshot_interpolation_delay_ticks, so this line is now a check on that rather than an open question - and it needs the train DRIVEN, not nudged and not relocated: below that floor the 1/step amplification swamps the answer, and a teleport divides it to nothing.",
                        e.getKey(), String.format("%.2f", MIN_RAIL_STEP),
                        (long) s[4], (long) s[7], (long) s[14]);
                continue;
            }
            // For example, with 1.60 last said and 1.80 now, the difference of 0.20 is under 0.25,
            // so unless the fastest figure moved too, a fourth line is suppressed.
            boolean moved = Double.isNaN(said[1]) || Math.abs(s[0] - said[1]) >= WORTH_SAYING_TICKS
                    || Math.abs(s[6] - said[2]) >= WORTH_SAYING_TICKS;
            if (!NO_SAY_CAP && said[0] >= SAY_AT_MOST && !moved) {
                continue;
            }
            said[0] += 1.0;
            said[1] = s[0];
            said[2] = s[6];
            // The flags record whether the at-rest offset existed when each figure was taken; the
            // calibration text picks its wording from the two of them.
            boolean worstCal = s[8] != 0.0;
            boolean fastCal = s[9] != 0.0;
            String calibration = Double.isNaN(s[2])
                    ? "NOT CALIBRATED - this carriage was never seen standing still, so a constant offset between the bogey block's centre and its rail anchor is still in both figures and they should be read as upper bounds"
                    : worstCal && fastCal
                    ? String.format("both figures calibrated against %.3f blocks measured at rest over %d reading(s)",
                    s[2], (long) s[4])
                    : String.format("the at-rest constant is %.3f blocks over %d reading(s), but it was measured AFTER %s was sampled, so that figure does NOT have it subtracted and is an upper bound; %s does. Park the train before driving it to get both calibrated in one run",
                    s[2], (long) s[4],
                    !worstCal && !fastCal ? "neither figure" : !worstCal ? "the worst figure" : "the fastest figure",
                    worstCal && !fastCal ? "the worst one" : !worstCal && fastCal ? "the fastest one" : "neither");
            double[] c = CARRIAGE_RAIL.get(e.getKey());
            // Needs at least one carriage sample and a non-zero step. The carriage figure in ticks
            // is its worst blocks divided by its step; for example, -0.6 blocks at 0.4 blocks a
            // tick gives -1.5. The body side quotes the fastest-step tick figure.
            if (c != null && c[3] > 0.0 && Math.abs(c[2]) > 1e-06) {
                double bodyTicks = s[6];
                double carriageTicks = c[1] / c[2];
                TrainFunctionality.LOG.info("[CTF] WHICH ONE MOVED | carriage {}: against the same track anchor, the BUILT BODY is {} blocks ({} ticks) off it, and the CARRIAGE ITSELF is {} blocks ({} ticks) off it, over {} moving sample(s). This is the one comparison that is not between the two suspects: the track graph is computed from Create's own geometry and goes through neither Sable's interpolator nor this mod's pose maths. {} A positive figure is AHEAD of the rails in the direction of travel, negative is behind.",
                        e.getKey(), String.format("%+.3f", s[10]),
                        String.format("%+.2f", bodyTicks),
                        String.format("%+.3f", c[1]),
                        String.format("%+.2f", carriageTicks), (long) c[3],
                        Math.abs(carriageTicks) < 0.5 && Math.abs(bodyTicks) >= 0.5
                        ? "THE CARRIAGE IS ON ITS RAILS AND THE BODY IS NOT, so the BUILD is drawn early and the fix belongs in how the sub-level's pose is produced or drawn."
                        : Math.abs(bodyTicks) < 0.5 && Math.abs(carriageTicks) >= 0.5
                        ? "THE BODY IS ON ITS RAILS AND THE CARRIAGE IS NOT, so the TRAIN is drawn late and the build was right all along - every fix aimed at the sub-level would be aimed at the wrong half."
                        : "Both are off the rails by a similar amount, so the visible drift is the DIFFERENCE between two lags rather than one side being wrong. Quote both figures.");
            }
            // The draw offset's own description is appended at the end of the lag line.
            String offset = DrawOffset.describe();
            // The verdict chain: both figures under 0.4 ticks refutes the delay; only the fastest
            // under 0.4 blames amplification; the fastest below -1 depends on whether the draw
            // offset is applied; anything else is reported as unconfirmed.
            TrainFunctionality.LOG.info("[CTF] rail gap: carriage {}'s built body is drawn {} ticks from where the TRACK says its bogey is at worst (at {} blocks a tick), and {} ticks at the FASTEST it was seen moving ({} blocks a tick) - believe the second one, it is the least amplified. Measured over {} moving reading(s), {} skipped as too slow to divide by and {} skipped as a TELEPORT (a relocation or a schedule putting the train somewhere - those ticks are not driving, and before 0.1.7 they were recorded as the FASTEST sample and divided every tick figure toward zero); {}. Neither side of this goes through this mod's own pose maths: it is Create's CarriageBogey.getAnchorPosition, which is track geometry, against Sable's drawn pose applied to the bogey block. A NEGATIVE figure means the built train is drawn BEHIND the rails. If those two figures disagree wildly this is noise, not a lag. {} || {}",
                    e.getKey(), String.format("%.2f", s[0]),
                    String.format("%.3f", s[1]), String.format("%.2f", s[6]),
                    String.format("%.3f", s[5]), (long) s[3],
                    (long) s[7], (long) s[14], calibration,
                    Math.abs(s[0]) < 0.4 && Math.abs(s[6]) < 0.4
                    ? "Even the worst reading is near zero, which REFUTES the explanation that Sable's interpolation delay is what players are seeing - look elsewhere."
                    : Math.abs(s[6]) < 0.4
                    ? "The least-amplified reading is near zero, so the interpolation delay is not what is being seen at speed. The worst reading disagrees, which at a low speed is the 1/step amplification rather than a lag."
                    : s[6] < -1.0
                    ? DrawOffset.isApplied()
                    ? "Behind by about a tick or more WITH this mod's draw offset applied, which is not what it should leave. Changing Sable's interpolation delay will not help - the offset makes up the difference to its target whatever that setting is. Please send this line and the WHICH ONE MOVED line."
                    : "Behind by about a tick or more, which is what Sable subtracting sub_level_snapshot_interpolation_delay_ticks twice predicts (1.5 ticks in the steady state, up to 3.0 when its clamp binds). THAT CONFIG IS SET TO "
                    + interpolationDelay()
                    + " TICKS right now, in config/sable-client.toml. Lowering it should shrink this proportionally; if it does not, the explanation is wrong."
                    : DrawOffset.isApplied()
                    ? "AND THAT IS THE INTENDED FIGURE, not a lag: this mod is deliberately retarding this build's draw clock (see the draw offset clause at the end of this line) so that it is drawn as late as its own carriage, which is how plain Create looks - a Create contraption cannot separate from its carriage because it IS the carriage. The number to judge is not this one but the DIFFERENCE between the body and carriage figures in the WHICH ONE MOVED line: together means it worked. Re-run with -Dctf.noDrawOffset=true to see the untreated figure."
                    : "That is not the sign or size the interpolation-delay explanation predicts (it predicts about -1.5 to -3.0), so treat the diagnosis as unconfirmed and say so rather than building on it. A POSITIVE figure here means the build is drawn AHEAD of the rails, which is overshoot rather than delay and cannot be explained by a delay at all. sub_level_snapshot_interpolation_delay_ticks is "
                    + interpolationDelay()
                    + " right now, and it is printed because this branch is the one that actually fires in practice - it was added to the behind-by-a-tick branch alone at first, which a real driven session never reached.",
                    offset);
        }
    }

    // The contraption's block bounds in its own local space, or null when it has no blocks.
    private static AABB realLocalBox(AbstractContraptionEntity ace) {
        // Returns null for a missing contraption or an empty block map, and callers fall back to a
        // fixed box.
        if (ace.getContraption() == null) {
            return null;
        }
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = ace.getContraption().getBlocks();
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks.keySet()) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // Block positions are cell corners, so the maximum gets one added. For example, x from -2
        // to 3 gives a box from -2 to 4, six blocks wide.
        return new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
    }

    // The largest distance between a body corner placed by the carriage and the same corner placed by the drawn pose.
    private static double worstCornerGap(AbstractContraptionEntity ace, Pose3dc drawn, BlockPos origin,
            float partialTicks) {
        // Checks all eight corners of the contraption's block box, or of a fallback 8 by 2 by 8
        // box when it has no blocks.
        AABB box = realLocalBox(ace);
        double[] xs = box == null ? new double[]{-4.0, 4.0} : new double[]{box.minX, box.maxX};
        double[] ys = box == null ? new double[]{0.0, 2.0} : new double[]{box.minY, box.maxY};
        double[] zs = box == null ? new double[]{-4.0, 4.0} : new double[]{box.minZ, box.maxZ};
        Vec3 cur = ace.getAnchorVec();
        Vec3 prev = ace.getPrevAnchorVec();
        // Shifts the carriage's placement by the part of this tick's anchor movement not yet
        // elapsed. For example, at partial tick 0.25 with the anchor having moved +1 in x, the
        // shift is -0.75 in x.
        double back = 1.0 - partialTicks;
        Vec3 anchorFix = new Vec3((prev.x - cur.x) * back, (prev.y - cur.y) * back, (prev.z - cur.z) * back);
        double worst = 0.0;
        for (double lx : xs) {
            for (double ly : ys) {
                for (double lz : zs) {
                    Vec3 local = new Vec3(lx, ly, lz);
                    Vec3 viaCarriage = ace.toGlobalVector(local, partialTicks).add(anchorFix);
                    // The same local corner taken as an offset from the plot origin and carried
                    // through the drawn pose.
                    Vec3 viaDrawn = drawn.transformPosition(new Vec3(origin.getX() + local.x, origin.getY() + local.y,
                            origin.getZ() + local.z));
                    worst = Math.max(worst, viaCarriage.distanceTo(viaDrawn));
                }
            }
        }
        return worst;
    }

    /**
     * Clears the per-session reports, the FIRST_SEEN settle stamps and the probe latch. It leaves
     * REPORTED, FIRST_ORIENTATION, TURN_AXIS, the pose and rate samples, WHEELS, the sleeper records and
     * sleeperDiagBroken alone, and clientTicks and lifeTicks keep counting.
     */
    public static void forgetSession() {
        // Per-session findings are cleared so a new session reports from scratch.
        WORST.clear();
        CONFIRMED.clear();
        AIM_SAID.clear();
        DOORS_SAID.clear();
        RAIL.clear();
        CARRIAGE_RAIL.clear();
        RAIL_SAID.clear();
        // With rotationTicks also back at zero, the first new high-water and rail gap reports come
        // only after 600 fresh rotationTicks.
        worstSaidAt = 0;
        railSaidAt = 0;
        // rotationTicks restarts at zero, so FIRST_SEEN is cleared with it and every carriage is
        // stamped again against the new count.
        FIRST_SEEN.clear();
        rotationTicks = 0;
        worstSaidTimes = 0;
        saidWorstOverall = Double.NaN;
        // Reopens the probe latch, so the probe runs again on the next tick even if it failed
        // before.
        probeBroken = false;
    }
}
