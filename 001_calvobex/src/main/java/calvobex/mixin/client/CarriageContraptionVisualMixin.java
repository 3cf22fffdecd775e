/*
 * While TrainLinks reports the carriage entity as linked and RenderTakeover is not off, each
 * animate call hides every non-null bogey visual and cancels Create's animate, so the carriage
 * visual is not animated that frame. Otherwise the method runs unchanged.
 */
package calvobex.mixin.client;

import com.simibubi.create.content.trains.bogey.BogeyVisual;
import com.simibubi.create.content.trains.entity.CarriageContraptionVisual;

import calvobex.TrainLinks;
import calvobex.client.RenderTakeover;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While a carriage is linked, hides its bogey visuals and skips Create's
 *  animation of the carriage visual. */
@Mixin(value = CarriageContraptionVisual.class, remap = false)
public abstract class CarriageContraptionVisualMixin {
    @Shadow
    @Final
    private BogeyVisual[] visuals;

    /** HEAD + cancellable: does not touch Create's method beyond that. */
    @Inject(method = "animate", at = @At("HEAD"), cancellable = true)
    private void ctf$hideBogeysWhenReplaced(float partialTick, CallbackInfo ci) {
        // Switched off, linked carriages render through Create as usual.
        if (RenderTakeover.off())
            return;
        Entity entity = ((EntityVisualAccessor) this).ctf$entity();
        if (!TrainLinks.isLinked(entity))
            return;
        for (BogeyVisual visual : visuals)
            if (visual != null)
                visual.hide();
        // The reported slot count is the array length, so it includes null slots.
        TrainLinks.firstTime("bogey visuals hidden (" + visuals.length + " slots)", entity);
        ci.cancel();
    }
}
