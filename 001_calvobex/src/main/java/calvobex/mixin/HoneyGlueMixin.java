/*
 * Widens Create's static SuperGlueEntity.isGlued check. When Create finds no glue between a block
 * and its neighbour in the given direction, HoneyGlue.sticksTogether is asked about the same pair.
 */
package calvobex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import calvobex.HoneyGlue;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes two blocks held by honey glue count as glued where Create finds no super glue.
 */
@Mixin(SuperGlueEntity.class)
public abstract class HoneyGlueMixin {

    @ModifyReturnValue(method = "isGlued", at = @At("RETURN"), remap = false)
    private static boolean ctf$honeyGlueCountsToo(boolean createsAnswer, LevelAccessor world, BlockPos pos, Direction direction,
                                           Set<SuperGlueEntity> cachedEntities) {
        // A true answer from Create is returned as it is. A null position or direction skips the
        // honey check, so pos.relative below is never reached with null.
        if (createsAnswer || pos == null || direction == null) return createsAnswer;

        // For example, pos (0,64,0) with direction UP asks about (0,64,0) and (0,65,0). The
        // cachedEntities set is not used here.
        return HoneyGlue.sticksTogether(world, pos, pos.relative(direction));
    }
}
