/*
 * Calls the static helpers behind re-railing, the draw offset, the sent-pose probe, the rail gap
 * and bogey aim with fixed inputs, and checks the returned turns, verdicts and numbers. No server
 * or host is involved.
 */
package calvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** The plain maths the re-rail, the draw offset, the sent-pose probe, the rail gap and the bogey aim rest on. */
class MathsTest {

    @Test
    void rerailTurnsAPieceAlongTheRunAndRefusesWhatCannotBeATrain() {
        // A control facing NORTH at an EAST station needs a quarter turn clockwise.
        assertEquals(Rotation.CLOCKWISE_90, RerailMaths.turnFor(Direction.EAST, List.of(Direction.NORTH), List.of(), true));
        // The same station and control give no turn once the last argument is false.
        assertNull(RerailMaths.turnFor(Direction.EAST, List.of(Direction.NORTH), List.of(), false));
        // Without controls a bogey along X lies along an EAST run as it is.
        assertEquals(Rotation.NONE, RerailMaths.turnFor(Direction.EAST, List.of(), List.of(Direction.Axis.X), true));

        assertEquals(RerailMaths.Shape.SIDEWAYS_CONTROLS,
                RerailMaths.shapeOf(List.of(Direction.NORTH, Direction.EAST), List.of(), false));
        assertEquals(RerailMaths.Shape.CONTROLS_ACROSS_BOGEYS,
                RerailMaths.shapeOf(List.of(Direction.NORTH), List.of(Direction.Axis.X), false));
        assertEquals(RerailMaths.Shape.LINED_UP,
                RerailMaths.shapeOf(List.of(Direction.EAST), List.of(Direction.Axis.X), false));

        // Faults of the piece come before faults of the target; the placing verdicts place.
        assertEquals(RerailMaths.Verdict.NO_BOGEYS,
                RerailMaths.decide(RerailMaths.Target.IDLE_STATION, 0, true, RerailMaths.Shape.LINED_UP, true, true, true));
        assertEquals(RerailMaths.Verdict.NOT_ASSEMBLING,
                RerailMaths.decide(RerailMaths.Target.IDLE_STATION, 1, true, RerailMaths.Shape.LINED_UP, true, true, true));
        // A run target with the final flag false is BLOCKED.
        assertEquals(RerailMaths.Verdict.BLOCKED,
                RerailMaths.decide(RerailMaths.Target.RUN, 2, true, RerailMaths.Shape.LINED_UP, true, true, false));
        // With the third argument false the piece still places, as GO_WITHOUT_CONTROLS.
        RerailMaths.Verdict go = RerailMaths.decide(RerailMaths.Target.RUN, 2, false, RerailMaths.Shape.LINED_UP, true, true, true);
        assertEquals(RerailMaths.Verdict.GO_WITHOUT_CONTROLS, go);
        assertTrue(RerailMaths.places(go));
        assertFalse(RerailMaths.places(RerailMaths.Verdict.NO_STATION));
    }

    @Test
    void drawOffsetClampsRampsAndSaysWhyItIsNotApplied() {
        // Worked example: 4.7 − 1.5 = 3.2. A negative first argument yields MAX_OFFSET, while one
        // above 4.7, or NaN, yields no offset.
        assertEquals(3.2, DrawOffsetMaths.offsetFor(1.5, 4.7), 1e-9);
        assertEquals(DrawOffsetMaths.MAX_OFFSET, DrawOffsetMaths.offsetFor(-1, 4.7), 1e-9);
        assertEquals(0.0, DrawOffsetMaths.offsetFor(6, 4.7), 1e-9);
        assertEquals(0.0, DrawOffsetMaths.offsetFor(Double.NaN, 4.7), 1e-9);
        // The ramp starts at 0.25 at step 0 and reaches the full 3.2 by step 3.
        assertEquals(0.25, DrawOffsetMaths.ramp(0, 3.2), 1e-9);
        assertEquals(3.2, DrawOffsetMaths.ramp(3.0, 3.2), 1e-9);
        // verdict has four- and five-argument forms. An offset of 0 in the fourth position gives
        // ZERO; 0 as the first argument gives NEVER_APPLIED.
        assertEquals(DrawOffsetMaths.Verdict.NEVER_APPLIED, DrawOffsetMaths.verdict(0, true, true, 3));
        assertEquals(DrawOffsetMaths.Verdict.REMOTE, DrawOffsetMaths.verdict(5, true, false, true, 3));
        assertEquals(DrawOffsetMaths.Verdict.ZERO, DrawOffsetMaths.verdict(5, true, true, 0));
        assertTrue(DrawOffsetMaths.isApplied(DrawOffsetMaths.verdict(5, true, true, 3)));
        // The same figures are bracketed only while the second argument is false.
        assertTrue(DrawOffsetMaths.bracketed(10, false, 10, 12));
        assertFalse(DrawOffsetMaths.bracketed(10, true, 10, 12));
        // Only the last figure changes across the first two calls: 4.45 gives TOGETHER and 4.3
        // gives APART. A fifth argument of 0.1 gives TOO_SLOW.
        assertEquals(DrawOffsetMaths.Separation.TOGETHER, DrawOffsetMaths.separation(1, true, true, true, 1, 0.5, 4.7, 4.45));
        assertEquals(DrawOffsetMaths.Separation.APART, DrawOffsetMaths.separation(1, true, true, true, 1, 0.5, 4.7, 4.3));
        assertEquals(DrawOffsetMaths.Separation.TOO_SLOW, DrawOffsetMaths.separation(1, true, true, true, 0.1, 0.5, 4.7, 4.7));
    }

    @Test
    void sentPoseVerdictIsAMeasurementOnlyWithSamplesAndCalibration() {
        assertEquals(SentPoseMaths.Verdict.NOT_REGISTERED, SentPoseMaths.verdict(false, 5, true, 0.1));
        // A second argument of 0.5 gives no usable sample before calibration or the gap are looked
        // at.
        assertEquals(SentPoseMaths.Verdict.NO_USABLE_SAMPLE, SentPoseMaths.verdict(true, 0.5, true, 0.1));
        assertEquals(SentPoseMaths.Verdict.UNCALIBRATED, SentPoseMaths.verdict(true, 5, false, Double.NaN));
        assertEquals(SentPoseMaths.Verdict.NO_USABLE_SAMPLE, SentPoseMaths.verdict(true, 5, true, Double.NaN));
        // With calibration and enough samples, −0.5 reads off the rails and 0.49 on them.
        assertEquals(SentPoseMaths.Verdict.OFF_RAILS, SentPoseMaths.verdict(true, 5, true, -0.5));
        assertEquals(SentPoseMaths.Verdict.ON_RAILS, SentPoseMaths.verdict(true, 5, true, 0.49));
        assertFalse(SentPoseMaths.isMeasurement(SentPoseMaths.Verdict.UNCALIBRATED));
    }

    @Test
    void railGapIsSignedCalibratedAndOnlyTrustedWhenMoving() {
        // Worked example: 1.5 − 0.25 = 1.25, signed by −1 to −1.25. With the third argument false
        // the figure stays 1.5, times +1.
        assertEquals(-1.25, RailGapMaths.signedBlocks(1.5, 0.25, true, -1), 1e-9);
        assertEquals(1.5, RailGapMaths.signedBlocks(1.5, 0.25, false, 1), 1e-9);
        // 1.25 / 0.5 = 2.5 ticks.
        assertEquals(2.5, RailGapMaths.lagTicks(1.25, 0.5), 1e-9);
        assertTrue(RailGapMaths.tickFigureAdmissible(0.5, 0.5));
        assertFalse(RailGapMaths.tickFigureAdmissible(Double.NaN, 0.5));
    }

    @Test
    void bogeyAimRoundTripsAndFoldsHalfTurns() {
        assertTrue(BogeyAim.selfCheck() < 0.01);
        // The turn puts the bogey back together with the sub-level and the block turn.
        Quaterniond s = new Quaterniond().rotateY(0.4);
        // The double quaternion is copied into a float one component by component, so it can be
        // combined with the float turns.
        Quaternionf drawn = new Quaternionf((float) s.x, (float) s.y, (float) s.z, (float) s.w)
                .mul(BogeyAim.turn(30, 5, s, 90)).mul(BogeyAim.blockTurn(90));
        assertTrue(BogeyAim.angleDeg(BogeyAim.toDouble(drawn), BogeyAim.toDouble(BogeyAim.bogey(30, 5))) < 0.01);
        // A 170° turn about Y counts as half-turned, spins its wheels the other way, and lies 180
        // − 170 = 10° from its nearest half-turn. Hence the 10.01 bound.
        Quaternionf nearlyBack = new Quaternionf().rotationY((float) Math.toRadians(170));
        assertTrue(BogeyAim.isHalfTurned(nearlyBack));
        assertEquals(-1.0f, BogeyAim.wheelSpinSign(nearlyBack));
        assertTrue(BogeyAim.angleDeg(BogeyAim.toDouble(BogeyAim.nearestHalfTurn(nearlyBack)), new Quaterniond()) < 10.01);
        // A turn equal to the hardest measured rate is not a relocation; a 45° turn is.
        assertFalse(BogeyAim.isRelocationTurn(BogeyAim.HARDEST_MEASURED_TURN_DEG_PER_TICK, BogeyAim.HARDEST_MEASURED_TURN_DEG_PER_TICK));
        assertTrue(BogeyAim.isRelocationTurn(45, BogeyAim.HARDEST_MEASURED_TURN_DEG_PER_TICK));
        assertEquals(0, BogeyAim.wheelDirectionCheck());
    }
}
