package calvobex.mixin;

import calvobex.PlotGoals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MoveToBlockGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** A mob riding one of our trains searches for its block around its place on the plot (the GOAL layer). */
@Mixin(MoveToBlockGoal.class)
public abstract class MoveToBlockGoalMixin {

    @Shadow @Final protected PathfinderMob mob;

    @ModifyExpressionValue(method = "findNearestBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/PathfinderMob;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos ctf$searchFromThePlot(BlockPos original) {
        return PlotGoals.blockPosition(mob, original, PlotGoals.Layer.GOAL);
    }
}
