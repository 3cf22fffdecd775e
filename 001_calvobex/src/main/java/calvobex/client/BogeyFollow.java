package calvobex.client;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import calvobex.BogeyAim;
import calvobex.ClientLinks;
import calvobex.TrainFunctionality;
import calvobex.mixin.CarriageBogeyAccessor;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a bogey along its own track instead of along its carriage's Sable sub-level orientation.
 */
public final class BogeyFollow {

    private BogeyFollow() {
    }

    /**
     * -Dctf.noBogeyFollow=true makes correction() return null for every block.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noBogeyFollow");

    /**
     * -Dctf.noWheelMirror=true leaves the wheel angle to Create.
     */
    private static final boolean NO_WHEELS = Boolean.getBoolean("ctf.noWheelMirror");

    private static final boolean DEBUG = Boolean.getBoolean("ctf.bogeyDebug");
    private static boolean logged;
    private static int calls;

    /**
     * This caps the debug lines so that -Dctf.bogeyDebug=true cannot flood the log.
     */
    private static int logsLeft = 600;

    /**
     * What the correction worked out for one bogey in one render.
     * @param correctionDeg how far the applied turn is from no turn at all.
     * @param carriageTurnDeg how far this carriage has turned since it was first seen
     * @param bogeyYaw Create's own yaw for this bogey
     * @param carriageYaw Create's own yaw for the carriage
     * @param bodyFollowDeg bogeyYaw minus (the carriage's yaw less 90)
     * @param subLevelYawDeg the yaw of this carriage's Sable sub-level
     * @param blockTurnDeg 90 when the bogey block's axis is X, else 0.
     * @param leading which bogey of the carriage this is.
     * @param branch WHICH path produced the angle being used to do this correction
     * @param trackGapDeg signed degrees between this bogey's yaw and the sub-level yaw plus the block turn.
     * @param bogeySplitDeg signed degrees between THIS bogey's angle and the other bogey of the SAME carriage.
     * @param bogeyBlock registry name of the block at the bogey's position
     */
    public record Aim(
            double correctionDeg, double carriageTurnDeg, float bogeyYaw, float carriageYaw,
            double bodyFollowDeg, double subLevelYawDeg, float blockTurnDeg, boolean leading,
            String branch, double trackGapDeg, double bogeySplitDeg, String bogeyBlock) {
    }

    /**
     * Yaw at the first time a contraption was seen, so how far the train has turned is measurable.
     */
    private static final ConcurrentHashMap<Integer, Float> START_YAW = new ConcurrentHashMap<>();

    /**
     * Keyed by key(), holding one sample per bogey: the one taken when its carriage had turned
     * furthest from its start yaw.
     */
    private static final ConcurrentHashMap<String, Aim> DEEPEST = new ConcurrentHashMap<>();

    /**
     * The level that START_YAW and DEEPEST were filled from.
     */
    private static WeakReference<Level> startLevel = new WeakReference<>(null);

    /**
     * For example, entity 42's leading bogey is "42:leading".
     */
    private static String key(int entityId, boolean leading) {
        return entityId + (leading ? ":leading" : ":trailing");
    }

    /**
     * For each bogey of this carriage, the aim recorded when the carriage had turned furthest.
     */
    public static List<Aim> deepestAims(int entityId) {
        // Leading comes first, then trailing, leaving out either one that has no sample yet. The
        // list is empty if neither does.
        List<Aim> both = new ArrayList<>(2);
        Aim leading = DEEPEST.get(key(entityId, true));
        Aim trailing = DEEPEST.get(key(entityId, false));
        if (leading != null) both.add(leading);
        if (trailing != null) both.add(trailing);
        return both;
    }

    /**
     * The bogey THIS block belongs to, found over the linked carriages.
     */
    public record Found(
            CarriageContraptionEntity entity, Carriage carriage, CarriageBogey bogey, boolean leading) {
    }

    /**
     * The link's position is the leading bogey. A trailing bogey sits bogeySpacing blocks
     * counter-clockwise from the initial orientation. For NORTH with spacing 5, that is 5 blocks
     * WEST. A matching position whose bogey is null ends the search with null.
     */
    public static Found find(BlockPos pos, ClientLevel level) {
        for (Map.Entry<Integer, BlockPos> link : ClientLinks.live()) {
            Entity raw = level.getEntity(link.getKey());
            if (!(raw instanceof CarriageContraptionEntity ce) || ce.getCarriage() == null) continue;
            Carriage carriage = ce.getCarriage();
            if (pos.equals(link.getValue())) {
                if (carriage.leadingBogey() == null) return null;
                return new Found(ce, carriage, carriage.leadingBogey(), true);
            }
            if (carriage.isOnTwoBogeys()) {
                Direction backwards = ce.getInitialOrientation().getCounterClockWise();
                if (pos.equals(link.getValue().relative(backwards, carriage.bogeySpacing))) {
                    if (carriage.trailingBogey() == null) return null;
                    return new Found(ce, carriage, carriage.trailingBogey(), false);
                }
            }
        }
        return null;
    }

    /**
     * Create's own wheel angle for this bogey, possibly negated.
     */
    public static Float wheelAngle(BlockEntity be, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (NO_WHEELS || be == null || level == null) return null;
        Found found = find(be.getBlockPos(), level);
        if (found == null) return null;
        float angle = ((CarriageBogeyAccessor) found.bogey()).ctf$wheelAngle().getValue(partialTick);
        if (!Float.isFinite(angle)) return null;
        // The angle is negated when exactly one of "half-turned" and "upside down" was recorded
        // for this position. Both flags come from the last correction() draw, so they lag by one
        // draw and are absent until that runs.
        boolean halfTurned = Boolean.TRUE.equals(HALF_TURNED.get(be.getBlockPos()));
        if (Boolean.TRUE.equals(UPSIDE_DOWN.get(be.getBlockPos()))) halfTurned = !halfTurned;
        if (!NO_WHEEL_FLIP && halfTurned) {
            return -angle;
        }
        return angle;
    }

    /**
     * Whether this placement was upside down the LAST time it was drawn.
     */
    private static final Map<BlockPos, Boolean> UPSIDE_DOWN = new ConcurrentHashMap<>();

    /**
     * Whether this placement's aim was a half-turn the LAST time it was drawn.
     */
    private static final Map<BlockPos, Boolean> HALF_TURNED = new ConcurrentHashMap<>();

    private static final boolean NO_WHEEL_FLIP = Boolean.getBoolean("ctf.noWheelFlip");

    /**
     * After this, wheelAngle gives Create's angle unchanged for every position until correction()
     * draws it again.
     */
    public static void forgetHalfTurns() {
        HALF_TURNED.clear();
        UPSIDE_DOWN.clear();
    }

    /**
     * The sub-level's orientation interpolated for this render, or null if it is not finite.
     */
    private static Quaterniond drawnOrientation(ClientSubLevel subLevel, float partialTick) {
        try {
            Quaterniond last = new Quaterniond(subLevel.lastPose().orientation());
            Quaterniond now = new Quaterniond(subLevel.logicalPose().orientation());
            // Slerps from the last pose to the current one by partialTick, so the aim matches
            // where the sub-level is drawn this frame.
            Quaterniond interpolated = last.slerp(now, partialTick, new Quaterniond());
            // A non-finite orientation, or a pose that throws, gives null, and the bogey then gets
            // no correction.
            if (!Double.isFinite(interpolated.x) || !Double.isFinite(interpolated.y)
                    || !Double.isFinite(interpolated.z) || !Double.isFinite(interpolated.w)) return null;
            return interpolated.normalize();
        } catch (RuntimeException pose) {
            return null;
        }
    }

    /**
     * Bogeys already told once about being drawn upside down.
     */
    private static final Map<BlockPos, Boolean> SAID_UPSIDE_DOWN = new ConcurrentHashMap<>();

    /**
     * -Dctf.noUpsideDownAim=true makes an upside-down bogey draw with no aim correction.
     */
    private static final boolean NO_UPSIDE_DOWN_AIM = Boolean.getBoolean("ctf.noUpsideDownAim");

    private static void sayUpsideDownAimApplied(BlockPos pos) {
        // Both messages share this map, so whichever is said first for a position silences the
        // other for that position.
        if (SAID_UPSIDE_DOWN.putIfAbsent(pos.immutable(), Boolean.TRUE) != null) return;
        TrainFunctionality.LOG.info(
                "[CTF] the bogey at {} is UPSIDE DOWN and is now being aimed along its own track (said once per block). "
                        + "Early builds of this mod skipped the aim here, which is why monorail bogeys rendered the right way up but did not lead through a bend. "
                        + "Its wheel angle is deliberately NOT negated: this mod negates a half-turned bogey's angle because Create spins wheels about local X, and "
                        + "Steam 'n Rails' MonoBogeyDisplay spins about Y, which a half-turn does not flip. "
                        + "If this bogey now looks flipped twice, or its wheels run backwards, say so and set -Dctf.noUpsideDownAim=true to get the old behaviour back.", pos);
    }

    private static void sayUpsideDownLeftAlone(BlockPos pos) {
        if (SAID_UPSIDE_DOWN.putIfAbsent(pos.immutable(), Boolean.TRUE) != null) return;
        TrainFunctionality.LOG.info(
                "[CTF] the bogey at {} is upside down and -Dctf.noUpsideDownAim=true is set, so it is drawn with no aim correction (said once per block). "
                        + "Its wheels will not lead through a curve.", pos);
    }

    private static String f(double v) {
        return String.format("%.1f", v);
    }

    /**
     * Wraps into [-180, 180]. For example, 270 becomes -90, -190 becomes 170, and 540 becomes 180.
     * Java's % keeps the sign of deg, which is why both ends are checked.
     */
    private static double wrap(double deg) {
        double d = deg % 360.0;
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    /**
     * The local-space turn to apply to this block this render tick, or null to leave it alone.
     */
    public static Quaternionf correction(BlockEntity be, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (OFF || be == null || level == null) return null;

        BlockPos pos = be.getBlockPos();
        Found found = find(pos, level);
        if (found == null) return null;

        CarriageContraptionEntity ce = found.entity();
        Carriage carriage = found.carriage();
        CarriageBogey bogey = found.bogey();

        // The sub-level is looked up from the bogey block's position, not from the carriage
        // entity.
        ClientSubLevel subLevel = Sable.HELPER.getContainingClient(pos);
        if (subLevel == null) return null;

        boolean upsideDown = bogey.isUpsideDown();
        // With the property set, an upside-down bogey is left entirely to its sub-level
        // orientation, and neither the upside-down nor the half-turn state is recorded.
        if (upsideDown && NO_UPSIDE_DOWN_AIM) {
            sayUpsideDownLeftAlone(pos);
            return null;
        }

        CarriageBogeyAccessor angles = (CarriageBogeyAccessor) bogey;
        float yaw = angles.ctf$yaw().getValue(partialTick);
        float pitch = angles.ctf$pitch().getValue(partialTick);

        BlockState state = be.getBlockState();
        // A block without an AXIS property counts as 0, like Z.
        float blockTurnDeg = state.hasProperty(AbstractBogeyBlock.AXIS)
                && state.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X ? 90f : 0f;

        Quaterniond orientation = drawnOrientation(subLevel, partialTick);
        if (orientation == null) return null;
        Quaternionf edgeRotation = BogeyAim.turn(yaw, pitch, orientation, blockTurnDeg);

        // These flags are stored before the finiteness check below, so wheelAngle sees them even
        // when this draw returns null.
        UPSIDE_DOWN.put(pos.immutable(), upsideDown);
        if (upsideDown) {
            HALF_TURNED.remove(pos.immutable());
            sayUpsideDownAimApplied(pos);
        } else {
            HALF_TURNED.put(pos.immutable(), BogeyAim.isHalfTurned(edgeRotation));
        }

        Quaternionf applied = BogeyAim.nearestHalfTurn(edgeRotation);
        if (!(Float.isFinite(applied.x) && Float.isFinite(applied.y)
                && Float.isFinite(applied.z) && Float.isFinite(applied.w))) return null;

        // Only when DEBUG is on is every 20th call sampled. A sample is logged if it turned over 3
        // degrees, or on every 200th call. At most 600 lines are logged in total.
        if (DEBUG && logsLeft > 0 && ++calls % 20 == 0) {
            Vector3f ownAngle = new Quaternionf(applied).getEulerAnglesYXZ(new Vector3f());
            Vector3f carriageAngle = new Quaternionf((float) orientation.x, (float) orientation.y, (float) orientation.z, (float) orientation.w)
                    .getEulerAnglesYXZ(new Vector3f());
            double turnDeg = BogeyAim.angleDeg(new Quaterniond(), BogeyAim.toDouble(applied));
            if (turnDeg > 3.0 || calls % 200 == 0) {
                logsLeft--;
                TrainFunctionality.LOG.info(
                        "[CTF] bogey debug {}: own yaw {} pitch {} | sub-level yaw {} pitch {} roll {} | block turn {} | turn applied {} degrees (yaw {}, pitch {}, roll {}) | straight-track error {} | speed {} | wheel angle {}",
                        found.leading() ? "leading" : "trailing", f(yaw), f(pitch),
                        f(Math.toDegrees(carriageAngle.y)), f(Math.toDegrees(carriageAngle.x)), f(Math.toDegrees(carriageAngle.z)),
                        f(blockTurnDeg), f(turnDeg),
                        f(Math.toDegrees(ownAngle.y)), f(Math.toDegrees(ownAngle.x)), f(Math.toDegrees(ownAngle.z)),
                        f(wrap(yaw - Math.toDegrees(carriageAngle.y) - blockTurnDeg)), f(carriage.train.speed),
                        f(angles.ctf$wheelAngle().getValue(partialTick)));
            }
        }

        // Logs once per client run, for the first bogey turned more than half a degree.
        if (!logged) {
            double turnDeg = BogeyAim.angleDeg(new Quaterniond(), BogeyAim.toDouble(applied));
            if (turnDeg > 0.5) {
                logged = true;
                TrainFunctionality.LOG.info(
                        "[CTF] client: a bogey of carriage {} is turned {} degrees to follow its own track",
                        ce.getId(), f(turnDeg));
            }
        }

        // The sample is recorded only for corrections that reached this point, meaning finite
        // ones.
        recordAim(ce, found, yaw, orientation, blockTurnDeg, applied, pos);
        return applied;
    }

    private static String branchOf(CarriageContraptionEntity ce, Found found) {
        try {
            CarriageBogey bogey = found.bogey();

            // The fallback checks come before the dimension check, so a derailed train or a
            // missing edge wins even when the dimensions match.
            boolean noLocalEdge = bogey.leading() == null || bogey.leading().edge == null;
            boolean dead = found.carriage().train != null && found.carriage().train.derailed;
            if (noLocalEdge || dead) {
                return "FALLBACK: " + (noLocalEdge ? "the bogey's leading travelling point has no track edge" : "")
                        + (noLocalEdge && dead ? " and " : "") + (dead ? "the train is marked derailed" : "")
                        + " - Create aims this bogey along the CARRIAGE, not the track";
            }

            if (((Object) ce.level().dimension()).equals(bogey.getDimension())) {
                return "track: Create derived a real angle from this bogey's own travelling points";
            }

            return "FALLBACK: the carriage's dimension (" + ce.level().dimension().location()
                    + ") is not the bogey's (" + bogey.getDimension().location() + ") - Create aims this bogey along the CARRIAGE, not the track";
        } catch (RuntimeException e) {
            return "could not be established (" + e + ")";
        }
    }

    private static void recordAim(CarriageContraptionEntity ce, Found found, float bogeyYaw,
                                  Quaterniond orientation, float blockTurnDeg, Quaternionf applied,
                                  BlockPos pos) {
        boolean leading = found.leading();
        int id = ce.getId();
        if (startLevel.get() != ce.level()) {
            startLevel = new WeakReference<>(ce.level());
            START_YAW.clear();
            DEEPEST.clear();
        }
        // The first yaw seen for an entity id in this level is kept as its start. turnDeg is the wrapped
        // distance from it, 0 to 180. For example, a start of 170 and a current yaw of -170 give
        // 20.
        float start = START_YAW.computeIfAbsent(id, k -> ce.yaw);

        double turnDeg = Math.abs(Mth.wrapDegrees(ce.yaw - start));
        double aimDeg = BogeyAim.angleDeg(new Quaterniond(), BogeyAim.toDouble(applied));

        double subLevelYaw = Math.toDegrees(new Quaternionf(
                (float) orientation.x, (float) orientation.y, (float) orientation.z, (float) orientation.w)
                .getEulerAnglesYXZ(new Vector3f()).y);
        // For example, bogeyYaw 0 with carriage yaw 90 gives wrap(0 - 0) = 0.
        double bodyFollow = wrap(bogeyYaw - (-90.0 + ce.yaw));
        // For example, bogeyYaw 10, sub-level yaw 0 and block turn 90 give -80. A gap of 180 folds
        // to 0 below.
        double trackGap = wrap(bogeyYaw - (subLevelYaw + blockTurnDeg));

        // fold a reversed bogey back within a quarter turn
        if (Math.abs(trackGap) > 90) trackGap = wrap(trackGap + 180);

        // This stays NaN when the carriage has no other bogey or its yaw cannot be read.
        double bogeySplit = Double.NaN;
        try {
            CarriageBogey other = leading ? found.carriage().trailingBogey() : found.carriage().leadingBogey();
            if (other != null) {
                // The other bogey's yaw is taken at partialTick 1.0, not at this render's
                // partialTick. Its gap is folded within a quarter turn like trackGap.
                float otherYaw = ((CarriageBogeyAccessor) other).ctf$yaw().getValue(1.0f);
                bogeySplit = wrap(bogeyYaw - otherYaw);
                if (Math.abs(bogeySplit) > 90) {
                    bogeySplit = wrap(bogeySplit + 180);
                }
            }
        } catch (RuntimeException notTickedYet) {
            bogeySplit = Double.NaN;
        }

        String block;
        try {
            BlockState state = ce.level().getBlockState(pos);
            block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        } catch (RuntimeException e) {
            block = "unknown";
        }

        Aim sample = new Aim(aimDeg, turnDeg, bogeyYaw, ce.yaw, bodyFollow, subLevelYaw, blockTurnDeg, leading, branchOf(ce, found), trackGap, bogeySplit, block);
        // Keeps whichever sample has the larger carriageTurnDeg. On a tie the earlier one stays.
        DEEPEST.merge(key(id, leading), sample, (kept, fresh) -> fresh.carriageTurnDeg() > kept.carriageTurnDeg() ? fresh : kept);
    }
}
