/*
 * Reports block changes in chunks to ViewSceneStreams after setBlockState finishes, passing the
 * chunk's level and the changed position.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class ViewSceneBlockChangesMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void gadgetsngizmos$streamDelta(
            BlockPos pos,
            BlockState state,
            boolean isMoving,
            CallbackInfoReturnable<BlockState> info
    ) {
        // A null result, or one that is the very state just set, counts as no change and is not
        // reported.
        if (info.getReturnValue() == null || info.getReturnValue() == state) return;
        ViewSceneStreams.changed(((LevelChunk) (Object) this).getLevel(), pos);
    }
}
