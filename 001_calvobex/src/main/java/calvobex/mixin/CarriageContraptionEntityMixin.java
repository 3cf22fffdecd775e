package calvobex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import calvobex.ActorBridge;
import calvobex.Conductors;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The two things CarriageContraptionEntity has to change. */
@Mixin(CarriageContraptionEntity.class)
public abstract class CarriageContraptionEntityMixin {

    /**
     * Passes a change to one of the carriage's blocks on before Create applies it.
     */
    @Inject(
            method = "setBlock",
            at = @At("HEAD")
    )
    private void ctf$mirrorBlockChange(
            BlockPos localPos,
            StructureTemplate.StructureBlockInfo newInfo,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        // At HEAD ActorBridge gets localPos and the new info before Create's setBlock applies it.
        ActorBridge.blockChanged((CarriageContraptionEntity) (Object) this, localPos, newInfo);
    }

    /**
     * Lets conductors on the sub-level count as well as the ones Create found.
     */
    @ModifyReturnValue(method = "checkConductors", at = @At("RETURN"))
    private Couple<Boolean> ctf$conductorsOnTheSubLevelCount(Couple<Boolean> createsAnswer) {
        // Create's answer is passed in and the result replaces it. Returning the argument
        // unchanged keeps Create's behaviour.
        return Conductors.alsoOnTheSubLevel((CarriageContraptionEntity) (Object) this, createsAnswer);
    }
}
