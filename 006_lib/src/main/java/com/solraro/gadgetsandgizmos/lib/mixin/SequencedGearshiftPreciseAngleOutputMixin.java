/*
 * Tracks a precise output shaft angle for Create's sequenced gearshift on the server and pushes it
 * to the kinetic network on its output side. At the start of each tick the angle advances by speed
 * times modifier. When run starts an instruction, the remaining travel is reset from that
 * instruction. At the end of each tick the angle is published through
 * DirectionalPreciseKineticOutputAccess. The angle and the remaining travel are saved in NBT, and
 * on read they are restored or, when absent, estimated.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.kinetics.DirectionalPreciseKineticOutputAccess;
import com.solraro.gadgetsandgizmos.lib.kinetics.GadgetsNGizmosKineticGuard;
import com.solraro.gadgetsandgizmos.lib.kinetics.KineticAngleHelper;
import com.solraro.gadgetsandgizmos.lib.kinetics.PreciseKineticOutputBoundary;
import com.solraro.gadgetsandgizmos.lib.kinetics.SequencedShaftAngle;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.transmission.sequencer.Instruction;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencerInstructions;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SequencedGearshiftBlockEntity.class)
public abstract class SequencedGearshiftPreciseAngleOutputMixin implements PreciseKineticOutputBoundary {

    @Unique private final SequencedShaftAngle ct$sequenceAngle = new SequencedShaftAngle();
    /**
     * Game time before which an idle gearshift will not republish; Long.MIN_VALUE makes the next
     * tick end publish.
     */
    @Unique private long ct$nextIdleAngleTick;

    @Shadow float currentInstructionProgress;
    @Shadow int currentInstruction;

    @Inject(method = "tick", at = @At("HEAD"))
    private void ct$advanceSequencedGearshiftAngle(CallbackInfo ci) {
        SequencedGearshiftBlockEntity sequencedGearshift = (SequencedGearshiftBlockEntity) (Object) this;
        if (sequencedGearshift.getLevel() == null || sequencedGearshift.getLevel().isClientSide) return;

        // The step is speed multiplied by modifier, so its sign follows both values.
        ct$sequenceAngle.advance(sequencedGearshift.getSpeed() * sequencedGearshift.getModifier());
    }

    @Inject(method = "run", at = @At("RETURN"))
    private void ct$startSequencedGearshiftTurn(int instruction, CallbackInfo ci) {
        SequencedGearshiftBlockEntity sequencedGearshift = (SequencedGearshiftBlockEntity) (Object) this;
        if (sequencedGearshift.getLevel() == null || sequencedGearshift.getLevel().isClientSide) return;

        ct$sequenceAngle.start(ct$getTravelLimit(sequencedGearshift));
        // Resetting the idle deadline makes the first tick end after a new instruction publish at
        // once.
        ct$nextIdleAngleTick = Long.MIN_VALUE;
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void ct$publishSequencedGearshiftAngle(CallbackInfo ci) {
        SequencedGearshiftBlockEntity sequencedGearshift = (SequencedGearshiftBlockEntity) (Object) this;
        // Nothing is published on clients, without a kinetic source, or when the guard rejects
        // this gearshift.
        if (sequencedGearshift.getLevel() == null || sequencedGearshift.getLevel().isClientSide
            || !sequencedGearshift.hasSource()
            || !GadgetsNGizmosKineticGuard.shouldPropagatePreciseAngleTo(sequencedGearshift)) return;

        // While idle, only republish the angle every 10 ticks
        long gameTime = sequencedGearshift.getLevel().getGameTime();
        if (sequencedGearshift.isIdle() && gameTime < ct$nextIdleAngleTick) return;
        // Example: a publish at game time 100 sets the deadline to 110, so an idle gearshift skips
        // ticks 101 to 109; a running one publishes every tick and keeps pushing the deadline
        // forward.
        ct$nextIdleAngleTick = gameTime + 10;

        // The output side is opposite the source facing, and the angle is narrowed to float.
        if (sequencedGearshift instanceof DirectionalPreciseKineticOutputAccess directionalKinetic)
            directionalKinetic.ct$applyDirectionalPreciseAngleOutput(sequencedGearshift.getSourceFacing().getOpposite(),
                (float)ct$sequenceAngle.angleDegrees());
    }

    @Unique
    private double ct$getTravelLimit(SequencedGearshiftBlockEntity sequencedGearshift) {
        Instruction current = sequencedGearshift.getInstruction(currentInstruction);
        // With no current instruction or a zero modifier, the limit is 0.
        if (current == null || sequencedGearshift.getModifier() == 0) return 0;

        SequencerInstructionAccessor instruction = (SequencerInstructionAccessor) current;
        // TURN_ANGLE uses its value, floored at 0, as the limit; every other instruction is
        // unbounded (positive infinity).
        return instruction.ct$getInstruction() == SequencerInstructions.TURN_ANGLE
            ? Math.max(0, instruction.ct$getValue()) : Double.POSITIVE_INFINITY;
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void ct$writeSequencedGearshiftAngle(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Both values are written on every write, client packets included.
        compound.putDouble("CTSequenceOutputAngle", ct$sequenceAngle.angleDegrees());
        compound.putDouble("CTSequenceRemainingAngle", ct$sequenceAngle.remainingDegrees());
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void ct$readSequencedGearshiftAngle(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        SequencedGearshiftBlockEntity sequencedGearshift = (SequencedGearshiftBlockEntity) (Object) this;
        double angle = compound.getDouble("CTSequenceOutputAngle");
        double remaining = compound.getDouble("CTSequenceRemainingAngle");

        // Without saved angle data, estimate it from the held rotation and instruction progress
        if (!compound.contains("CTSequenceOutputAngle")) {
            BlockState state = sequencedGearshift.getBlockState();
            Direction.Axis axis = ((IRotate) state.getBlock()).getRotationAxis(state);
            double estimate = KineticAngleHelper.getHeldRotationAngleDegrees(sequencedGearshift, axis);
            angle = Double.isFinite(estimate) ? estimate : 0;
            remaining = Math.max(0, ct$getTravelLimit(sequencedGearshift)
                - Math.abs(currentInstructionProgress * sequencedGearshift.getModifier()));
        }

        // A non-finite angle becomes 0, and NaN or negative remaining travel becomes 0. Positive
        // infinity passes through, so unbounded instructions stay unbounded.
        ct$sequenceAngle.restore(Double.isFinite(angle) ? angle : 0,
            Double.isNaN(remaining) || remaining < 0 ? 0 : remaining);
    }
}
