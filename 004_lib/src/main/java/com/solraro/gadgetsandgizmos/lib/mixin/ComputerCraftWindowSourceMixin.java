/*
 * Intercepts file reads from ComputerCraft's resource mount so that the built-in window API source
 * passes through ComputerCraftWindowSource.extend before it is returned. The hook fires when
 * getFileContents returns, after the original bytes are loaded, and swaps in the extended bytes
 * for that one file only.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftWindowSource;

import java.io.IOException;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dan200.computercraft.shared.computer.core.ResourceMount", remap = false)
public abstract class ComputerCraftWindowSourceMixin {
    @Shadow
    @Final
    private String namespace;

    @Shadow
    @Final
    private String subPath;

    @Inject(
            method = "getFileContents(Ljava/lang/String;Ldan200/computercraft/shared/computer/core/ResourceMount$FileEntry;)[B",
            at = @At("RETURN"),
            cancellable = true)
    private void gadgetsngizmos$windows(
            String path,
            @Coerce Object entry,
            CallbackInfoReturnable<byte[]> cir
    ) throws IOException {
        // The mount's subPath joined with the requested path must equal lua/rom/apis/window.lua in
        // the computercraft namespace; every other file keeps its original bytes.
        if (!namespace.equals("computercraft") || !(subPath + "/" + path).equals("lua/rom/apis/window.lua")) return;
        cir.setReturnValue(ComputerCraftWindowSource.extend(cir.getReturnValue()));
    }
}
