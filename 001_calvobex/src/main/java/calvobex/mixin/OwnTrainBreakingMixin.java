package calvobex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import calvobex.CarriageBlocks;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A contraption must never destroy the carriage it is riding on.
 *
 * Block-breaking and harvesting behaviours go through visitNewPosition for every block they touch.
 * When that block belongs to the carriage itself, the visit is cancelled: the block stays standing
 * and the player is told once.
 */
@Mixin({ BlockBreakingMovementBehaviour.class, HarvesterMovementBehaviour.class })
public abstract class OwnTrainBreakingMixin {

    // Runs at HEAD, so the cancel comes before Create touches the block at pos.
    @Inject(method = "visitNewPosition", at = @At("HEAD"), cancellable = true)
    private void ctf$doNotMineTheTrainItIsBoltedTo(MovementContext context, BlockPos pos, CallbackInfo ci) {
        // A context with no contraption cannot belong to a carriage, so Create handles it as
        // usual.
        if (context == null || context.contraption == null) return;
        AbstractContraptionEntity carriage = context.contraption.entity;
        // A contraption with no entity has no carriage to protect. Blocks outside the carriage are
        // broken as usual.
        if (carriage == null || !CarriageBlocks.isTheCarriageItself(carriage, pos)) return;
        // The warning is sent before the cancel. Whether it repeats is left to CarriageBlocks.
        CarriageBlocks.sayOnceAboutBreakingOwnTrain(context.state, pos);
        ci.cancel();
    }
}
