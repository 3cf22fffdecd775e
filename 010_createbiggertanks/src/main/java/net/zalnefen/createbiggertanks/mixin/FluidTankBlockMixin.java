/*
 * Adds the StraightWindow property to the fluid tank block's state definition, after Create's own
 * properties. The block entity mixin can then set that property with setValue on every tank block
 * it rewrites.
 */
package net.zalnefen.createbiggertanks.mixin;

import com.simibubi.create.content.fluids.tank.FluidTankBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.zalnefen.createbiggertanks.StraightWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidTankBlock.class)
public abstract class FluidTankBlockMixin {
    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void createbiggertanks$addStraightWindowProperty(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.add(StraightWindow.PROPERTY);
    }
}
