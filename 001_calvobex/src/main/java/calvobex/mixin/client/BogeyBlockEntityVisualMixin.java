package calvobex.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual;

import calvobex.TrainFunctionality;
import calvobex.client.BogeyFollow;
import calvobex.client.BogeyVisualProbe;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Turns a bogey block entity's Flywheel visual by the correction from
 *  {@link BogeyFollow} for the duration of {@code updateBogey}, and puts the
 *  transform back afterwards. */
@Mixin(value = BogeyBlockEntityVisual.class, remap = false)
public abstract class BogeyBlockEntityVisualMixin {
    /**
     * The top pose of this stack is turned and later overwritten in place; nothing is pushed or
     * popped.
     */
    @Shadow
    @Final
    private PoseStack poseStack;

    /**
     * Allocated on the first turn and reused every frame after. They hold meaningful values only
     * while ctf$turned is true.
     */
    @Unique
    private Matrix4f ctf$savedPose;
    @Unique
    private Matrix3f ctf$savedNormal;
    @Unique
    private boolean ctf$turned;
    /**
     * Static, so the warning is logged once per game session, not once per bogey.
     */
    @Unique
    private static boolean ctf$saidUnrestored;

    /** Saves the bogey's transform and applies the turn; the RETURN hook
     *  restores it. If the previous frame never reached RETURN, the saved
     *  transform is restored here first and a warning is logged once. */
    @Inject(method = "updateBogey", at = @At("HEAD"))
    private void ctf$aimAlongTheTrack(float partialTick, CallbackInfo ci) {
        // Still turned at HEAD means the previous update did not return normally:
        // put the pose back before making this frame's turn, and say so once.
        if (ctf$turned && ctf$savedPose != null) {
            PoseStack.Pose last = poseStack.last();
            last.pose().set(ctf$savedPose);
            last.normal().set(ctf$savedNormal);
            if (!ctf$saidUnrestored) {
                ctf$saidUnrestored = true;
                TrainFunctionality.LOG.warn(
                    "[CTF] a bogey's transform was left turned by the previous frame, "
                    + "which means BogeyVisual.update threw and Flywheel swallowed it. "
                    + "It has been put back, so the bogey will not spin away - but "
                    + "something in the bogey render path is failing. Said once. "
                    + "Please report this line with your log.");
            }
        }
        // Cleared before the early return below, so a frame with no correction never restores an
        // old save at RETURN.
        ctf$turned = false;

        // The probe is first: it has to say whether any of the rest ran at all.
        BlockEntity ctf$be = ((BlockEntityVisualAccessor) this).ctf$blockEntity();
        // Called before the correction lookup, so the probe records every call even when no turn
        // follows. NaN marks a block entity that is not a bogey. getVirtualAngle goes through
        // BogeyWheelAngleMixin, so this records the replaced angle.
        BogeyVisualProbe.ran(ctf$be,
            ctf$be instanceof AbstractBogeyBlockEntity bogey ? bogey.getVirtualAngle(partialTick) : Float.NaN);

        Quaternionf turn = BogeyFollow.correction(((BlockEntityVisualAccessor) this).ctf$blockEntity(), partialTick);
        if (turn == null)
            return; // no correction: leave the transform alone

        PoseStack.Pose last = poseStack.last();
        if (ctf$savedPose == null) {
            ctf$savedPose = new Matrix4f();
            ctf$savedNormal = new Matrix3f();
        }
        // Copied in place before turning. RETURN copies these back instead of inverting the
        // rotation, so no rounding builds up over frames.
        ctf$savedPose.set(last.pose());
        ctf$savedNormal.set(last.normal());

        // Rotate around a point just above the block's origin.
        Vector3f anchor = last.pose().transformPosition(new Vector3f()).add(0, 1 + 1 / 128f, 0);
        // mulLocal applies translate, rotate, translate-back after the existing pose. Rotation
        // therefore pivots on the pose's origin raised by 1 + 1/128 = 1.0078125; an origin at
        // (0,0,0) gives an anchor at (0, 1.0078125, 0).
        last.pose().mulLocal(new Matrix4f()
            .translation(anchor)
            .rotate(turn)
            .translate(-anchor.x, -anchor.y, -anchor.z));
        // Normals take only the rotation, because translation does not affect directions.
        last.normal().mulLocal(new Matrix3f().set(turn));
        ctf$turned = true;
    }

    /**
     * Not reached when updateBogey throws. In that case the HEAD hook of the next call restores
     * the pose.
     */
    @Inject(method = "updateBogey", at = @At("RETURN"))
    private void ctf$putTheTransformBack(float partialTick, CallbackInfo ci) {
        if (!ctf$turned)
            return;
        PoseStack.Pose last = poseStack.last();
        last.pose().set(ctf$savedPose);
        last.normal().set(ctf$savedNormal);
        ctf$turned = false;
    }
}
