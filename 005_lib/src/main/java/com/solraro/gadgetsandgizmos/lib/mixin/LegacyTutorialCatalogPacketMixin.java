/*
 * At the end of the external TutorialData$Sync static initializer, replaces its CODEC with one
 * built by TutorialRuntimeWire.catalog, but only when TutorialRuntime.active("guidedtutorials") is
 * false. @Pseudo lets the target class be absent, and @Mutable lifts final so the static field can
 * be reassigned.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeWire;

import java.lang.invoke.MethodHandles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.solraro.guidedtutorials.tutorial.TutorialData$Sync", remap = false)
public abstract class LegacyTutorialCatalogPacketMixin {

    @Mutable
    @Shadow
    @Final
    private static StreamCodec<RegistryFriendlyByteBuf, Object> CODEC;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void rawCatalog(CallbackInfo ci) {
        // MethodHandles.lookup() runs inside the merged initializer, so TutorialRuntimeWire
        // receives a lookup with the target class's access.
        if (!TutorialRuntime.active("guidedtutorials"))
            CODEC = TutorialRuntimeWire.catalog(MethodHandles.lookup());
    }
}
