/*
 * Once Create has taken a contraption's blocks out of the world, this passes the level, the
 * contraption and the assembly offset to HoneyGlue.keepHoldingAfterAssembly. It is injected at
 * RETURN, so the blocks are already gone when HoneyGlue looks.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import calvobex.HoneyGlue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notes what honey glue is holding once the train's blocks have left the world.
 */
@Mixin(Contraption.class)
public abstract class HoneyGlueAssemblyMixin {

    @Inject(method = "removeBlocksFromWorld", at = @At("RETURN"))
    private void ctf$writeDownWhatHoneyGlueIsHolding(Level level, BlockPos offset, CallbackInfo ci) {
        HoneyGlue.keepHoldingAfterAssembly(level, (Contraption) (Object) this, offset);
    }
}
