/*
 * Passes each AssemblyTransform that Simulated constructs during disassembleSubLevel through
 * SubLevelAssemblyApi.disassemblyTransform. Its return value is used in place of the newly built
 * transform. The hook matches the constructor call, so it applies every time one is created in
 * that method.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelAssemblyApi;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SimAssemblyHelper.class)
public abstract class SimulatedAssemblyTransformMixin {
    @ModifyExpressionValue(
            method = "disassembleSubLevel",
            at = @At(value = "NEW", target = "dev/ryanhcode/sable/api/SubLevelAssemblyHelper$AssemblyTransform"),
            remap = false
    )
    private static SubLevelAssemblyHelper.AssemblyTransform gadgetsngizmos$orientDisassembly(
            SubLevelAssemblyHelper.AssemblyTransform transform
    ) {
        return SubLevelAssemblyApi.disassemblyTransform(transform);
    }
}
