/*
 * Injects at the start of VillagerMakeLove.takeVacantBed, so a bed chosen by TrainVillagers is
 * returned first; when TrainVillagers finds none, vanilla's own search runs unchanged.
 */
package calvobex.mixin;

import calvobex.TrainVillagers;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets TrainVillagers pick the vacant bed first; when it finds none, vanilla's search runs as usual.
 */
@Mixin(VillagerMakeLove.class)
public class VillagerMakeLoveMixin {

    @Inject(method = "takeVacantBed", at = @At("HEAD"), cancellable = true)
    private void ctf$bedOnATrain(ServerLevel level, Villager villager,
                                 CallbackInfoReturnable<Optional<BlockPos>> cir) {
        Optional<BlockPos> bed = TrainVillagers.takeVacantBed(level, villager);
        // Only a present bed cancels the method; setting an empty Optional here would stop vanilla
        // from searching for a bed at all.
        if (bed.isPresent()) cir.setReturnValue(bed);
    }
}
