/*
 * Falls back to generated labels from ConfigScreenLabels for translation keys the loaded language
 * lacks. It applies both when text is looked up and when a key's presence is checked.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.config.ConfigScreenLabels;

import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLanguage.class)
public abstract class ConfigScreenLabelsLanguageMixin {
    @Shadow
    @Final
    private Map<String, String> storage;

    @Inject(method = "getOrDefault", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$configLabel(String key, String defaultValue, CallbackInfoReturnable<String> cir) {
        // Real translations in storage always win; a null key, or one present in storage, is left
        // to vanilla.
        if (key == null || storage.containsKey(key)) return;
        String label = ConfigScreenLabels.label(key);
        if (label != null) cir.setReturnValue(label);
    }

    @Inject(method = "has", at = @At("RETURN"), cancellable = true)
    private void gadgetsngizmos$hasConfigLabel(String key, CallbackInfoReturnable<Boolean> cir) {
        // Only a false answer is changed, which keeps has consistent with getOrDefault returning a
        // generated label.
        if (!cir.getReturnValueZ() && ConfigScreenLabels.label(key) != null) cir.setReturnValue(true);
    }
}
