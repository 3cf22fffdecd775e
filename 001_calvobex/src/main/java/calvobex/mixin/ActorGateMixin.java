package calvobex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import calvobex.CarriageBlocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Stops an actor whose block is no longer on the train.
 */
@Mixin(AbstractContraptionEntity.class)
public abstract class ActorGateMixin {

    // An actor Create still considers active only stays active while its block is still there.
    @ModifyReturnValue(method = "isActorActive", at = @At("RETURN"))
    private boolean ctf$stopActorsThatWereTakenOff(boolean active, MovementContext context,
                                                   MovementBehaviour behaviour) {
        // An inactive actor is never turned back on. With a null context there is nothing to
        // check, so Create's answer stands.
        if (!active || context == null) return active;
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        // A null state passes a null block on to CarriageBlocks.
        return CarriageBlocks.actorIsStillThere(self, context.localPos,
                context.state == null ? null : context.state.getBlock());
    }
}
