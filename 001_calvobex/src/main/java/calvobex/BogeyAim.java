package calvobex;

import java.util.Random;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Where a bogey's wheels point on a sub-level, and the checks of that maths.
 */
public final class BogeyAim {
    private BogeyAim() {}

    /**
     * Read once from -Dctf.wrongBogeyMaths. It flips blockTurn and so flips both turn and turnFor.
     */
    private static final boolean WRONG = Boolean.getBoolean("ctf.wrongBogeyMaths");
    private static final String SETTLED = "bogey aim on a curve: measured correct, see the note above";

    /** The hardest cornering we have actually MEASURED a train performing (degrees per physics tick). */
    public static final double HARDEST_MEASURED_TURN_DEG_PER_TICK = 19.081;

    /** The orientation of a bogey held at this yaw and pitch. */
    public static Quaternionf bogey(float yaw, float pitch) {
                // R = Ry(yaw) * Rx(pitch): pitch is about the bogey's X after the yaw.
                return new Quaternionf().rotationY((float) Math.toRadians(yaw))
                                .rotateX((float) Math.toRadians(pitch));
            }

    /**
     * Y turn of the BLOCK; the {@code WRONG} flag negates it.
     */
    public static Quaternionf blockTurn(float degrees) {
        return new Quaternionf().rotationY((float) Math.toRadians(WRONG ? -degrees : degrees));
    }

    /**
     * The bogey -> sub-level turn for a bogey held at these angles on a block turned {@code blockTurnDegrees},
     * for a sub-level at orientation {@code subLevel}.
     *
     * {@code bogeyOrientation  =  subLevelOrientation * turn * blockTurn}
     * {@code turn = subLevelOrientation^-1 * bogey * blockTurn^-1}
     */
    public static Quaternionf turn(float bogeyYaw,
                                   float bogeyPitch,
                                   Quaterniondc subLevel,
                                   float blockTurnDegrees) {
        // Narrowed to float and normalized, so the inverse of a slightly non-unit input does not
        // scale the result.
        Quaternionf s = new Quaternionf(
                (float) subLevel.x(), (float) subLevel.y(),
                (float) subLevel.z(), (float) subLevel.w()).normalize();
        // Left-multiplying by s^-1 and right-multiplying by blockTurn^-1 leaves `turn`. With s =
        // identity and blockTurn 0, turn equals the bogey orientation.
        return s.invert(new Quaternionf())
                        .mul(bogey(bogeyYaw, bogeyPitch))
                        .mul(blockTurn(blockTurnDegrees).invert());
            }

    /**
     * The aim, or the aim turned half a turn about Y when that lies nearer to no turn at all.
     */
    public static Quaternionf nearestHalfTurn(Quaternionf aim) {
        if (aim == null) return null;
        // Right-multiplying by Ry(180) turns about the aim's own Y. The same instance is returned
        // when no half turn is chosen.
        return isHalfTurned(aim) ? new Quaternionf(aim).mul(new Quaternionf().rotationY((float) Math.PI)) : aim;
    }

    /**
     * Is this aim the HALF-TURNED one: does the aim turned half a turn about Y lie nearer to no turn than the aim itself?
     */
    public static boolean isHalfTurned(Quaternionf aim) {
        if (aim == null) return false;
        Quaternionf half = new Quaternionf(aim).mul(new Quaternionf().rotationY((float) Math.PI));
        Quaterniond straight = new Quaterniond();
        // A tie keeps the aim. For example, Ry(170) is 170 degrees from straight, while its
        // half-turned form Ry(350) is 10, so Ry(170) counts as half-turned.
        return angleDeg(toDouble(half), straight) < angleDeg(toDouble(aim), straight);
    }

    /**
     * Unsigned ONLY: the angle between two orientations, in degrees.
     */
    public static double angleDeg(Quaterniondc a, Quaterniondc b) {
        // abs because q and -q are one rotation. The lengths allow non-unit inputs. min(1.0) keeps
        // rounding above 1 from giving acos NaN. Identity against Ry(90): dot 0.7071, acos 45,
        // result 90.
        double dot = Math.abs(a.x() * b.x() + a.y() * b.y() + a.z() * b.z() + a.w() * b.w());
        double lengths = Math.sqrt((a.x() * a.x() + a.y() * a.y() + a.z() * a.z() + a.w() * a.w())
                        * (b.x() * b.x() + b.y() * b.y() + b.z() * b.z() + b.w() * b.w()));
        return Math.toDegrees(2.0 * Math.acos(Math.min(1.0, dot / lengths)));
    }

    /** Signed, about {@code axis}: positive is left (counter-clockwise) by the right-hand rule. */
    public static double signedDeg(Quaterniondc from, Quaterniondc p, Vector3dc axis) {
        // r is the turn from `from` to `p`. With a unit axis, s is sin(angle/2) and r.w is
        // cos(angle/2). For Ry(30): atan2(sin15, cos15) gives 15, doubled to +30.
        Quaterniond r = new Quaterniond(from).invert().mul(p);
        double s = r.x() * axis.x() + r.y() * axis.y() + r.z() * axis.z();
        return Math.toDegrees(2.0 * Math.atan2(s, r.w()));
    }

    /**
     * The axis a rotation turns about, or null when it is not turning at all.
     */
    public static Vector3d axisOf(Quaterniondc from, Quaterniondc p) {
        Quaterniond r = new Quaterniond(from).invert().mul(p);
        Vector3d axis = new Vector3d(r.x(), r.y(), r.z());
        // A length of 1e-4 is about 0.0115 degrees of turn. Because r and -r give opposite axes,
        // the sign of the axis follows the sign of r.
        return axis.length() < 1.0e-4 ? null : axis.normalize();
    }

    public static Quaterniond toDouble(Quaternionfc q) {
        return new Quaterniond(q.x(), q.y(), q.z(), q.w());
    }

    /**
     * Checks the angle helpers and the drift and relocation predicates: null when all hold, otherwise what failed.
     */
    public static String signCheck() {
        Vector3d y = new Vector3d(0, 1, 0);
        Quaterniond identity = new Quaterniond();
        // Each angle checks that signedDeg reports the value with its sign, that left and right
        // differ in sign, and that angleDeg cannot tell them apart.
        for (double deg : new double[]{1, 5, 30, 90, 170}) {
            Quaterniond left = new Quaterniond().rotateY(Math.toRadians(deg));
            Quaterniond right = new Quaterniond().rotateY(Math.toRadians(-deg));
            double sl = signedDeg(identity, left, y);
            double sr = signedDeg(identity, right, y);
            if (Math.abs(sl - deg) > 0.01 || Math.abs(sr + deg) > 0.01) {
                return "signedDeg is wrong about a " + deg + " degree turn: it reports " + sl
                        + " one way and " + sr + " the other, where it should report +" + deg + " and -" + deg;
            }
            if (Math.signum(sl) == Math.signum(sr)) {
                return "signedDeg gave a " + deg + " degree left turn and a " + deg + " degree right turn the"
                        + " SAME sign, so it cannot say which way a sub-level is drifting and the figure is worthless";
            }
            if (Math.abs(angleDeg(identity, left) - angleDeg(identity, right)) > 0.01) {
                return "angleDeg now DISTINGUISHES a " + deg + " degree left turn from a right one, so it is no"
                        + " longer the unsigned magnitude every other caller treats it as. That is not necessarily"
                        + " wrong, but the rotation diagnostic's threshold gates and this file's own comments"
                        + " assume it, and signedDeg was added precisely because it did not. Re-read the callers"
                        + " before deleting this check.";
            }
        }
        // rotateY takes radians, so 0.4 here is about 22.9 degrees.
        if (Math.abs(signedDeg(new Quaterniond().rotateY(0.4), new Quaterniond().rotateY(0.4), y)) > 0.01) {
            return "signedDeg of a pose against ITSELF is not zero, so the whole scale is offset";
        }
        if (axisOf(identity, identity) != null) {
            return "axisOf invented a turn axis for a rotation that is not turning; on a straight that would"
                    + " hand the diagnostic noise and flip the sign of every signed figure derived from it";
        }
        Vector3d axis = axisOf(identity, new Quaterniond().rotateY(Math.toRadians(20)));
        if (axis == null || Math.abs(axis.y) < 0.99) {
            return "axisOf did not find the Y axis for a plain Y turn (got " + axis + ")";
        }
        if (Math.signum(-0.60) == Math.signum(-HARDEST_MEASURED_TURN_DEG_PER_TICK)) {
            if (driftHasADirection(-0.0, -HARDEST_MEASURED_TURN_DEG_PER_TICK) || !driftHasADirection(-0.60, -HARDEST_MEASURED_TURN_DEG_PER_TICK)
                || driftHasADirection(0.004, -HARDEST_MEASURED_TURN_DEG_PER_TICK) || driftHasADirection(-0.60, 0.01)) {
                return "driftHasADirection is wrong: a drift of -0.00 against a real turn must have NO direction, a drift of "
                        + "-0.60 against the same turn must have one, a drift below the printed resolution (" + "0.004"
                        + ") must not, and no drift has a direction when the carriage is not turning. One of those four"
                        + " failed, so the rotation diagnostic can again report AHEAD or BEHIND for a train that is"
                        + " exactly in line.";
            }
        }
        // 20 sits just above the 19.081 measured: that bend stays a bend, while 90 and 180 degree
        // swings count as relocations.
        double limit = 20.0;
        if (isRelocationTurn(HARDEST_MEASURED_TURN_DEG_PER_TICK, limit)) {
            return "the relocation-turn limit of " + limit + " deg/tick classes the HARDEST CORNERING EVER MEASURED"
                    + " here (" + HARDEST_MEASURED_TURN_DEG_PER_TICK + " deg/tick, driven at " + "1.05"
                    + " blocks a tick) as a relocation. A real bend would then have no turn held across its"
                    + " physics sub-steps, and the build would lag through every corner - trading a rare relocation"
                    + " glitch for a constant one.";
        }
        if (!isRelocationTurn(180, limit) || !isRelocationTurn(90, limit)) {
            return "the relocation-turn limit of " + limit + " deg/tick does NOT class a 90 or 180 degree"
                    + " one-tick swing as a relocation, so Create's Train Relocator putting a train onto track"
                    + " running the other way would again have its turn held and extrapolated, drawing the build"
                    + " a whole extra turn past its target and back - about 540 degrees of visible travel for a"
                    + " 180 degree relocation.";
        }
        if (isRelocationTurn(Double.NaN, limit) || isRelocationTurn(180, Double.NaN)) {
            return "isRelocationTurn treated a non-finite input as a relocation; a NaN reaching lastTurn is"
                    + " how this area once produced 5871 broken poses and a crash";
        }
        return null;
    }

    /**
     * Is a turn this large a RELOCATION rather than a bend? Never for a non-finite input.
     */
    public static boolean isRelocationTurn(double turnDeg, double maxTurnPerTick) {
        // Strictly greater: a turn exactly at the limit is a bend. NaN or infinite inputs are
        // never a relocation.
        return Double.isFinite(turnDeg) && Double.isFinite(maxTurnPerTick) && turnDeg > maxTurnPerTick;
    }

    /**
     * Can a direction be read off this drift? Only when both the drift and the turn rate reach 0.05 degrees.
     */
    public static boolean driftHasADirection(double driftDeg, double turnRateDegPerTick) {
        // Both thresholds are inclusive: 0.05 passes, 0.0499 does not.
        return Math.abs(driftDeg) >= 0.05 && Math.abs(turnRateDegPerTick) >= 0.05;
    }

    /**
     * Round-trips {@link #turn} over random poses and returns the worst error found, in degrees.
     */
    public static double selfCheck() {
        // Fixed seeds make every run test the same poses, so a result can be repeated.
        Random random = new Random(42L);
        double worst = 0.0;
        for (int i = 0; i < 200; i++) {
            // Sub-level yaw is drawn from [-180, 180), and pitch and roll from within 10 degrees
            // either side. Block turns are only 0 or 90.
            Quaterniond s = new Quaterniond()
                            .rotationYXZ(Math.toRadians(random.nextDouble() * 360.0 - 180.0),
                                            Math.toRadians(random.nextDouble() * 20.0 - 10.0),
                                            Math.toRadians(random.nextDouble() * 20.0 - 10.0)).normalize();
            float turnDegrees = random.nextBoolean() ? 90.0f : 0.0f;
            float yaw = random.nextFloat() * 360.0f - 180.0f;
            float pitch = random.nextFloat() * 30.0f - 15.0f;
            // Rebuilds s * turn * blockTurn, which should equal the bogey orientation. The angle
            // left over is the round-trip error.
            Quaternionf drawn = new Quaternionf((float) s.x, (float) s.y, (float) s.z, (float) s.w)
                            .mul(turn(yaw, pitch, s, turnDegrees))
                            .mul(new Quaternionf().rotationY((float) Math.toRadians(turnDegrees)));
            worst = Math.max(worst, angleDeg(toDouble(drawn), toDouble(bogey(yaw, pitch))));
            // A bogey lined up with the sub-level and its block turn needs no turn, so turnFor
            // should return near identity.
            Quaternionf along = new Quaternionf((float) s.x, (float) s.y, (float) s.z, (float) s.w)
                            .mul(new Quaternionf().rotationY((float) Math.toRadians(turnDegrees)));
            Quaternionf needed = turnFor(along, s, turnDegrees);
            worst = Math.max(worst, angleDeg(toDouble(needed), new Quaterniond()));
        }
        return worst;
    }

    /** The sign the wheels turn with, from THIS carriage's aim. */
    public static float wheelSpinSign(Quaternionf rawAim) {
        // -1 exactly when nearestHalfTurn would turn the aim half round.
        return isHalfTurned(rawAim) ? -1.0f : 1.0f;
    }

    /**
     * Counts random poses where the wheel-spin sign disagrees with whether the half-turn pick reversed the axle.
     */
    public static int wheelDirectionCheck() {
        Random random = new Random(7L);
        int wrong = 0;
        for (int i = 0; i < 400; i++) {
            Quaterniond s = new Quaterniond()
                    .rotationYXZ(Math.toRadians(random.nextDouble() * 360.0 - 180.0),
                                    Math.toRadians(random.nextDouble() * 20.0 - 10.0),
                                    Math.toRadians(random.nextDouble() * 20.0 - 10.0)).normalize();
            float blockTurn = random.nextBoolean() ? 90.0f : 0.0f;
            float yaw = random.nextFloat() * 360.0f - 180.0f;
            float pitch = random.nextFloat() * 30.0f - 15.0f;
            Quaternionf raw = turn(yaw, pitch, s, blockTurn);
            Quaternionf picked = nearestHalfTurn(raw);
            // Local X is taken as the axle. A negative dot between the raw and picked axles means
            // the pick reversed it, and the spin sign must then be negative.
            Vector3f axisRaw = raw.transform(new Vector3f(1, 0, 0));
            Vector3f axisPicked = picked.transform(new Vector3f(1, 0, 0));
            boolean reversed = axisRaw.dot(axisPicked) < 0.0f;
            if (reversed != wheelSpinSign(raw) < 0.0f) wrong++;
        }
        return wrong;
    }

    /** The turn for a bogey already oriented, given the sub-level's. Used by the self-check's round-trip. */
    private static Quaternionf turnFor(Quaternionf bogeyOrientation,
                                       Quaterniondc subLevel,
                                       float blockTurnDegrees) {
        Quaternionf s = new Quaternionf(
                (float) subLevel.x(), (float) subLevel.y(),
                (float) subLevel.z(), (float) subLevel.w()).normalize();
        return s.invert(new Quaternionf())
                .mul(bogeyOrientation)
                .mul(blockTurn(blockTurnDegrees).invert());
    }

}
