package calvobex.mixin;

import calvobex.FireGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A fire on the plot of one of our sub-levels is put out on its tick, before it can spread. */
@Mixin(FireBlock.class)
public abstract class FireSpreadGuardMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ctf$putOutOnTheTrain(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
                                      CallbackInfo ci) {
        if (FireGuard.putOut(level, pos) != null) ci.cancel();
    }
}
