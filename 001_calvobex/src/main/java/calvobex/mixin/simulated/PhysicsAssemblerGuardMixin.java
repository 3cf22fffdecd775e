package calvobex.mixin.simulated;

import calvobex.SubLevelLinks;
import calvobex.TrainFunctionality;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A physics assembler does not know a train from a hill. On the server, this refuses to let
 * an assembler standing on one of this mod's trains assemble or disassemble it, and warns
 * about it up to 20 times.
 *
 * <p>Turned off with {@code -Dctf.noAssemblerGuard=true}.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity", remap = false)
public abstract class PhysicsAssemblerGuardMixin {

    /**
     * Read once at class load, so the guard can only be switched off at startup.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noAssemblerGuard");
    private static int told = 0;

    @Inject(method = "assembleOrDisassemble", at = @At("HEAD"), cancellable = true)
    private void ctf$notSomebodysTrain(CallbackInfo ci) {
        if (OFF) return;
        BlockEntity self = (BlockEntity) (Object) this;
        // With no level yet, or on the client, the assembler runs unchanged. Only the server
        // refuses.
        if (self.getLevel() == null || self.getLevel().isClientSide) return;

        SubLevel containing;
        try {
            // Any failure from Sable lets the pull go through rather than blocking every
            // assembler.
            containing = Sable.HELPER.getContaining(self.getLevel(), self.getBlockPos());
        }
        catch (RuntimeException | LinkageError e) {
            return; // if Sable cannot answer, leave the assembler alone
        }
        // A removed sub-level is not treated as a train.
        if (containing == null || containing.isRemoved()) return;
        if (!SubLevelLinks.isOneOfOurTrains(containing.getUniqueId())) return;

        // The cancel comes before the warning check, so pulls are still refused after the warnings
        // run out.
        ci.cancel();
        // The post-increment warns while told is 0 to 19, which is 20 times.
        if (told++ < 20) {
            TrainFunctionality.LOG.warn("[CTF] a physics assembler at {} was pulled while standing on a "
                            + "buildable train (sub-level {}); refused, because Aeronautics would "
                            + "have taken the whole train apart into blocks no station can put back",
                    self.getBlockPos().toShortString(), containing.getUniqueId());
        }
    }
}
