/*
 * Takes over ClientLevel's sable$pushPoseSupplier, sable$popPoseSupplier and sable$getPose,
 * cancelling Sable's bodies and routing all three through one ThreadContextStack of pose functions
 * held by each level. Pushes and pops have to pair, so getPose applies the function of the
 * innermost active context to the sub-level it is asked about.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.util.ThreadContextStack;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.Function;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientLevel.class, priority = 500)
public abstract class SableClientPoseContextMixin {
    @Unique
    private final ThreadContextStack<Function<SubLevel, Pose3dc>> gadgetsngizmos$poses = new ThreadContextStack<>(() -> subLevel -> ((SubLevel) subLevel).logicalPose());

    @Inject(method = "sable$pushPoseSupplier", at = @At("HEAD"), cancellable = true, remap = false)
    private void pushPose(Function<SubLevel, Pose3dc> supplier, CallbackInfo ci) {
        gadgetsngizmos$poses.push(supplier);
        // Cancelling skips Sable's own stack, so only this stack ever holds suppliers.
        ci.cancel();
    }

    @Inject(method = "sable$popPoseSupplier", at = @At("HEAD"), cancellable = true, remap = false)
    private void popPose(CallbackInfo ci) {
        gadgetsngizmos$poses.pop();
        // Pops this stack instead of Sable's, keeping it paired with the push above.
        ci.cancel();
    }

    @Inject(method = "sable$getPose", at = @At("HEAD"), cancellable = true, remap = false)
    private void currentPose(SubLevel subLevel, CallbackInfoReturnable<Pose3dc> cir) {
        // Setting a return value on a cancellable injection cancels the original, so this result
        // is always what callers get.
        cir.setReturnValue(gadgetsngizmos$poses.current().apply(subLevel));
    }
}
