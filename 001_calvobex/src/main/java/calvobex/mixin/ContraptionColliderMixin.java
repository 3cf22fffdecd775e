/*
 * Skips Create's entity collision for any contraption entity that TrainLinks reports as linked. As
 * a result, nothing is pushed by a train that has been replaced.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionCollider;

import calvobex.TrainLinks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ContraptionCollider.class, remap = false, priority = 2000)
public abstract class ContraptionColliderMixin {

    /** No entity collision with a train that has been replaced. */
    @Inject(method = "collideEntities", at = @At("HEAD"), cancellable = true)
    private static void ctf$noCollisionWhenReplaced(AbstractContraptionEntity contraptionEntity, CallbackInfo ci) {
        if (TrainLinks.isLinked(contraptionEntity)) {
            // Called each time the collision is skipped, before the cancel, with a label and the
            // entity.
            TrainLinks.firstTime("Create's entity collision skipped", contraptionEntity);
            // Cancelling at HEAD skips the whole collideEntities pass for this contraption.
            ci.cancel();
        }
    }
}
