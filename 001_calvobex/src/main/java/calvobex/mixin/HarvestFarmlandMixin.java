package calvobex.mixin;

import calvobex.PlotGoals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.behavior.HarvestFarmland;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A farmer on one of our trains looks for farmland around its place on the plot (the FARMING layer). */
@Mixin(HarvestFarmland.class)
public abstract class HarvestFarmlandMixin {

    @ModifyExpressionValue(method = "checkExtraStartConditions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/npc/Villager;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos ctf$farmThePlot(BlockPos original, @Local(argsOnly = true) Villager villager) {
        return PlotGoals.blockPosition(villager, original, PlotGoals.Layer.FARMING);
    }
}
