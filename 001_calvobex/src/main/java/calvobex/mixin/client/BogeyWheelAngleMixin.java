package calvobex.mixin.client;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import calvobex.client.BogeyFollow;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link BogeyFollow} supply the bogey's wheel angle; when it has none,
 *  Create's own {@code getVirtualAngle} runs as usual. */
@Mixin(value = AbstractBogeyBlockEntity.class, remap = false)
public abstract class BogeyWheelAngleMixin {
    /**
     * Cancels only when BogeyFollow returns an angle. A null result lets Create's own computation
     * run, so bogeys without a correction keep their usual angle.
     */
    @Inject(method = "getVirtualAngle", at = @At("HEAD"), cancellable = true)
    private void ctf$mirrorCreatesWheelAngle(float partialTicks, CallbackInfoReturnable<Float> cir) {
        Float angle = BogeyFollow.wheelAngle((BlockEntity) (Object) this, partialTicks);
        if (angle != null)
            cir.setReturnValue(angle);
    }
}
