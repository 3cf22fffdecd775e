package calvobex.mixin;

import com.simibubi.create.content.schematics.SchematicExport;

import calvobex.SchematicGuard;
import calvobex.TrainFunctionality;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses to write a schematic whose selection holds a buildable train: such a file cannot be loaded
 * back (see the log message). Whatever triggers the save, no broken file is written.
 *
 * require = 0: a missing signature keeps the file writable instead of breaking init.
 */
@Mixin(value = SchematicExport.class, remap = false)
public abstract class SchematicExportRefusalMixin {

    @Inject(method = "saveSchematic", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ctf$refuseOverABuildableTrain(Path dir, String name, boolean overwrite, Level level,
                                                      BlockPos first, BlockPos second,
                                                      CallbackInfoReturnable<Object> cir) {
        // Runs at HEAD, before any file is touched. With no sub-level in the box, Create's save
        // runs unchanged.
        if (SchematicGuard.subLevelsIn(level, first, second).isEmpty()) return;

        // This path only logs; no player is told here. The file is never written either way.
        TrainFunctionality.LOG.warn("[CTF] refused to write the schematic \"{}\": the selection holds a buildable train, and a schematic containing one cannot be loaded back (Sable writes sub_levels into it and the file then has no palette). Take the train apart first.", name);
        // Returning null signals the refusal.
        cir.setReturnValue(null);
    }
}
