package calvobex.mixin.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;

import calvobex.TrainLinks;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips Create's contraption ray trace for linked contraptions, so clicks
 *  there are handled by the normal ray trace instead.
 *
 *  System switch: {@code -Dctf.noRaycast=true} turns this injection into a
 *  no-op. */
@Mixin(value = ContraptionHandlerClient.class, remap = false)
public abstract class ContraptionHandlerClientMixin {
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noRaycast");

    @Inject(method = "rayTraceContraption", at = @At("HEAD"), cancellable = true)
    private static void ctf$noRayHitWhenReplaced(Vec3 origin, Vec3 target,
                                                 AbstractContraptionEntity contraptionEntity,
                                                 CallbackInfoReturnable<BlockHitResult> cir) {
        if (OFF || !TrainLinks.isLinked(contraptionEntity))
            return;
        TrainLinks.firstTime("Create's click raycast skipped", contraptionEntity);
        // A null result reports no contraption hit. The click then falls through to the normal ray
        // trace.
        cir.setReturnValue(null);
    }
}
