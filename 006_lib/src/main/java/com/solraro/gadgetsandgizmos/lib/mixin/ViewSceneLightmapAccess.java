/*
 * Mixin accessor that reads LightTexture's private lightmap texture location, so other code can
 * refer to the lightmap by its resource location.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read Minecraft's private lightmap texture location. */
@Mixin(LightTexture.class)
public interface ViewSceneLightmapAccess {
    @Accessor("lightTextureLocation")
    ResourceLocation gadgetsngizmos$lightmapLocation();
}
