/*
 * Refuses a player's interaction with a contraption block that CarriageBlocks no longer finds.
 * Before Create handles the click, this checks two things: whether matchTheRealBlock returns a
 * block for the local position, and whether seatIsStillThere holds. If neither is true, the call
 * answers false and Create's handler never runs.
 */
package calvobex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import calvobex.CarriageBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContraptionEntity.class)
public abstract class ContraptionInteractionMixin {

    /**
     * Refuses an interaction with a contraption block when neither the real block nor a
     * seat is still there.
     */
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void ctf$actOnTheBlockThatIsReallyThere(
            Player player, BlockPos localPos, Direction side, InteractionHand interactionHand,
            CallbackInfoReturnable<Boolean> cir
    ) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        // Either check alone lets Create's own handler run unchanged.
        if (CarriageBlocks.matchTheRealBlock(self, localPos) == null
                && !CarriageBlocks.seatIsStillThere(self, localPos)) {
            // A return value set at HEAD cancels the method, so the click counts as not handled.
            cir.setReturnValue(false);
        }
    }
}
