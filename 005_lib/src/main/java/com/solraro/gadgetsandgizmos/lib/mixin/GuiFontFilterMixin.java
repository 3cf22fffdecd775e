/*
 * Forces linear filtering on the textures that GuiFonts.linearFiltering selects.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.ui.GuiFonts;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(AbstractTexture.class)
public abstract class GuiFontFilterMixin {
    /**
     * Changes only the first boolean argument, blur. The result is an OR, so a texture already set
     * to blur is never switched back.
     */
    @ModifyVariable(method = "setFilter(ZZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean smoothFont(boolean blur) {
        return blur || GuiFonts.linearFiltering((AbstractTexture) (Object) this);
    }
}
