/*
 * Cancels Create's contraption renderer at the start of render for any contraption entity that
 * TrainLinks reports as linked, so nothing of that carriage is drawn in that frame, while unlinked
 * contraptions render as before.
 */
package calvobex.mixin.client;

import calvobex.TrainLinks;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A carriage replaced by a sub-level is not drawn: the sub-level is what is seen. */
@Mixin(targets = "com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer", remap = false)
public abstract class ContraptionEntityRendererMixin {

    /**
     * The target is named by string with remap off, as it is Create's class and not a Minecraft
     * one.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void ctf$skipReplacedCarriage(AbstractContraptionEntity entity, float yaw, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffers, int overlay,
                                          CallbackInfo ci) {
        // The check runs on every render call, so a carriage is drawn again from the first frame
        // after its link is dropped.
        if (TrainLinks.isLinked(entity)) ci.cancel();
    }
}
