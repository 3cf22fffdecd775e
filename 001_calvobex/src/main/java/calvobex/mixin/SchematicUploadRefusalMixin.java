package calvobex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.ServerSchematicLoader;

import calvobex.SchematicGuard;
import calvobex.TrainSchematics;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guard for schematics saved through ServerSchematicLoader.handleInstantSchematic.
 *
 * When trains can be exported, a selection holding our train is refused only if TrainSchematics says
 * why it cannot be saved, and otherwise saved through TrainSchematics. Without export, any selection
 * holding a sub-level is refused and the player is told why.
 *
 * require = 0 on every point: a missing signature must never break init.
 */
@Mixin(value = ServerSchematicLoader.class, remap = false)
public abstract class SchematicUploadRefusalMixin {

    /**
     * Read once when the class loads, like the other ctf.* properties.
     */
    @Unique
    private static final boolean CTF_NO_BOUNDS_FIX = Boolean.getBoolean("ctf.noUploadBoundsFix");

    /**
     * For example, first (10,64,10) with bounds (3,2,4) gives last (12,65,13), a 3×2×4 box. With
     * the property set, last would be (3,2,4) itself.
     */
    @Inject(method = "handleInstantSchematic", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctf$refuseOverABuildableTrain(ServerPlayer player, String schematic, Level level,
                                               BlockPos first, BlockPos bounds, CallbackInfo ci) {
        // `bounds` is read as a size: the inclusive far corner is first + bounds - 1.
        // The system property ctf.noUploadBoundsFix uses `bounds` as the corner instead.
        BlockPos last = CTF_NO_BOUNDS_FIX ? bounds : first.offset(bounds).offset(-1, -1, -1);
        // whyNot needs a ServerLevel. Any other level falls through to the plain sub-level guard
        // below.
        if (TrainSchematics.canExport(level) && level instanceof ServerLevel server
                && TrainSchematics.holdsOurTrain(level, first, last)) {
            // With export on, a selection without our train falls through to the sub-level guard
            // below.
            String why = TrainSchematics.whyNot(server, first, last);
            // A null reason means the train can be saved, and the wrapped saveSchematic call below
            // handles it.
            if (why == null) return;
            TrainSchematics.refuse(player, why);
            ci.cancel();
            return;
        }
        // Otherwise, any sub-level in the box causes a refusal, whether ours or not.
        List<SchematicGuard.Found> found = SchematicGuard.subLevelsIn(level, first, last);
        if (found.isEmpty()) return;
        // Cancel before anything reaches the disk, and tell the player why.
        SchematicGuard.refuse(player, found);
        ci.cancel();
    }

    /** A selection holding our train is saved through TrainSchematics, on behalf of the player;
     *  everything else goes to Create's saveSchematic unchanged. */
    @WrapOperation(method = "handleInstantSchematic", require = 0, at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/schematics/SchematicExport;saveSchematic(Ljava/nio/file/Path;Ljava/lang/String;ZLnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Lcom/simibubi/create/content/schematics/SchematicExport$SchematicExportResult;"))
    private SchematicExport.SchematicExportResult ctf$saveTheTrainAsBuilt(Path dir, String name, boolean overwrite,
                                                                          Level level, BlockPos first, BlockPos second,
                                                                          Operation<SchematicExport.SchematicExportResult> original,
                                                                          @Local(argsOnly = true) ServerPlayer player) {
        // Tests the corners as Create passes them to saveSchematic, not the last corner worked out
        // at HEAD.
        if (!TrainSchematics.canExport(level) || !TrainSchematics.holdsOurTrain(level, first, second)) {
            return original.call(dir, name, overwrite, level, first, second);
        }
        // The player is taken from the enclosing method's arguments, so the save is made on their
        // behalf.
        return TrainSchematics.saveSchematic(player, dir, name, overwrite, level, first, second);
    }
}
