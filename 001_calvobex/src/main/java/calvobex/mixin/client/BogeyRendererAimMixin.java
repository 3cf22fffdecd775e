/*
 * Turns a bogey's block entity render by the correction from BogeyFollow while renderSafe draws
 * it, then puts the pose back. The HEAD hook copies the top pose and normal matrices into fields
 * of this renderer and multiplies in the turn; the RETURN hook copies them back only when the HEAD
 * hook set ctf$turned. The two hooks share the saved matrices and the flag, so they must run as a
 * pair around one draw.
 */
package calvobex.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer;

import calvobex.client.BogeyFollow;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The block entity renderer counterpart of {@link BogeyBlockEntityVisualMixin}:
 *  turns the bogey's pose by the correction from {@link BogeyFollow} for the
 *  time of the draw. Bogeys without a correction are left untouched.
 *
 *  The pose is saved at HEAD and restored at RETURN rather than inverted. */
@Mixin(value = BogeyBlockEntityRenderer.class, remap = false)
public abstract class BogeyRendererAimMixin {
    @Unique
    private Matrix4f ctf$savedPose;
    @Unique
    private Matrix3f ctf$savedNormal;
    @Unique
    private boolean ctf$turned;

    /**
     * With require = 0, a renderSafe signature that does not match applies no injection and raises
     * no error, so bogeys then draw unturned.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/trains/bogey/AbstractBogeyBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            require = 0)
    private void ctf$aimAlongTheTrack(AbstractBogeyBlockEntity bogey, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        // Cleared first so a draw with no correction leaves the RETURN hook nothing to restore.
        ctf$turned = false;
        Quaternionf turn = BogeyFollow.correction(bogey, partialTicks);
        if (turn == null)
            return;
        PoseStack.Pose last = poseStack.last();
        // Allocated once, on the first turned draw, then overwritten on each later one.
        if (ctf$savedPose == null) {
            ctf$savedPose = new Matrix4f();
            ctf$savedNormal = new Matrix3f();
        }
        ctf$savedPose.set(last.pose());
        ctf$savedNormal.set(last.normal());

        // The anchor is where the current pose sends the local origin, lifted by 1 + 1/128 =
        // 1.0078125 on Y; an origin mapped to (2, 3, 4) gives (2, 4.0078125, 4), and translate,
        // rotate, translate back keeps that point fixed while mulLocal applies the turn after the
        // existing pose.
        Vector3f anchor = last.pose().transformPosition(new Vector3f()).add(0, 1 + 1 / 128f, 0);
        last.pose().mulLocal(new Matrix4f()
            .translation(anchor)
            .rotate(turn)
            .translate(-anchor.x, -anchor.y, -anchor.z));
        // Normals take only the rotation, since a 3x3 matrix holds no translation.
        last.normal().mulLocal(new Matrix3f().set(turn));
        ctf$turned = true;
    }

    @Inject(method = "renderSafe(Lcom/simibubi/create/content/trains/bogey/AbstractBogeyBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("RETURN"),
            require = 0)
    private void ctf$putTheTransformBack(AbstractBogeyBlockEntity bogey, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        // Untouched this draw, so the saved matrices may still hold an earlier draw's pose and
        // must not be copied back.
        if (!ctf$turned)
            return;
        PoseStack.Pose last = poseStack.last();
        last.pose().set(ctf$savedPose);
        last.normal().set(ctf$savedNormal);
        ctf$turned = false;
    }
}
