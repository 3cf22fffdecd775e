package calvobex.mixin;

import com.simibubi.create.content.contraptions.Contraption;

import calvobex.SaveGuard;
import calvobex.TrainFunctionality;
import calvobex.TrainVillagers;
import calvobex.WaystoneRides;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Contraption.class, remap = false)
public abstract class ContraptionRemovalMixin {

    /** Before the train's blocks are taken out of the world. */
    @Inject(method = "removeBlocksFromWorld", at = @At("HEAD"))
    private void ctf$assemblyStarts(Level world, BlockPos offset, CallbackInfo ci) {
        // Villagers run outside the try, so a failure there still propagates and stops the
        // assembly.
        TrainVillagers.assemblyStarts(world, (Contraption) (Object) this);
        try {
            // LinkageError is caught as well as RuntimeException, so class-loading errors from the
            // waystone side also leave the assembly going.
            WaystoneRides.assemblyStarts(world, (Contraption) (Object) this, offset);
        } catch (RuntimeException | LinkageError e) {
            // A failed waystone claim must not stop the assembly.
            TrainFunctionality.LOG.warn(
                    "[CTF] a waystone could not be claimed for the train being assembled - it stays at the station", e);
        }
    }

    /** After the train's blocks have been taken out of the world. */
    @Inject(method = "removeBlocksFromWorld", at = @At("RETURN"))
    private void ctf$assemblyDone(Level world, BlockPos offset, CallbackInfo ci) {
        // RETURN runs only when removeBlocksFromWorld finishes normally. After a throw, neither
        // assemblyDone nor SaveGuard runs.
        TrainVillagers.assemblyDone(world);
        SaveGuard.assembled(world, (Contraption) (Object) this);
    }
}
