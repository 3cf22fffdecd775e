package calvobex.mixin;

import calvobex.PlotGoals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.sensing.SecondaryPoiSensor;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A villager on one of our trains senses the blocks around its place on the plot (the SENSOR layer). */
@Mixin(SecondaryPoiSensor.class)
public abstract class SecondaryPoiSensorMixin {

    @ModifyExpressionValue(method = "doTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/npc/Villager;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos ctf$senseThePlot(BlockPos original, @Local(argsOnly = true) Villager villager) {
        return PlotGoals.blockPosition(villager, original, PlotGoals.Layer.SENSOR);
    }
}
