/*
 * Defers Create's schematic-and-quill save until ClientSchematicSnapshots has handled the selected
 * corners. When request accepts, the original save is cancelled. Its callback later restores both
 * corners and calls saveSchematic again.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.schematic.ClientSchematicSnapshots;
import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SchematicAndQuillHandler.class)
public abstract class CreateSchematicAndQuillSnapshotMixin {
    @Shadow
    public BlockPos firstPos;

    @Shadow
    public BlockPos secondPos;

    @Shadow
    public abstract void saveSchematic(String name, boolean privateSchematic);

    @Inject(method = "saveSchematic", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$prepareSnapshots(String name, boolean privateSchematic, CallbackInfo ci) {
        // The corners are captured here so the callback can restore them even if the fields change
        // before it runs.
        var first = firstPos;
        var second = secondPos;
        // If request returns false, the save goes ahead unchanged. The callback's saveSchematic
        // call passes through this hook again, so request must return false at that point or the
        // save repeats.
        if (!ClientSchematicSnapshots.request(Minecraft.getInstance().level, first, second, () -> {
            firstPos = first;
            secondPos = second;
            saveSchematic(name, privateSchematic);
        })) return;
        ci.cancel();
    }
}
