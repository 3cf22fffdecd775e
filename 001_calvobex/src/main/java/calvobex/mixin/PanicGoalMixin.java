package calvobex.mixin;

import calvobex.PlotGoals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.PanicGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A panicking mob on one of our trains looks for water around its place on the plot (the PANIC layer); the target is static. */
@Mixin(PanicGoal.class)
public abstract class PanicGoalMixin {

    @ModifyExpressionValue(method = "lookForWater", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private static BlockPos ctf$lookOnThePlot(BlockPos original, @Local(argsOnly = true) Entity entity) {
        return PlotGoals.blockPosition(entity, original, PlotGoals.Layer.PANIC);
    }
}
