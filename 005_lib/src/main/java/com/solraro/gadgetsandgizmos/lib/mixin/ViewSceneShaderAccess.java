/*
 * Exposes ShaderInstance's static cache of the last applied shader and program, so render scopes
 * can save it and put it back together with the program they rebind.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ShaderInstance.class)
public interface ViewSceneShaderAccess {
    @Accessor("lastProgramId")
    static int gadgetsngizmos$getProgram() {
        // Mixin replaces these bodies; the throws are reached only if the accessor was not applied.
        throw new UnsupportedOperationException();
    }

    @Accessor("lastProgramId")
    static void gadgetsngizmos$setProgram(int program) {
        throw new UnsupportedOperationException();
    }

    @Accessor("lastAppliedShader")
    static ShaderInstance gadgetsngizmos$getShader() {
        throw new UnsupportedOperationException();
    }

    @Accessor("lastAppliedShader")
    static void gadgetsngizmos$setShader(ShaderInstance shader) {
        throw new UnsupportedOperationException();
    }
}
