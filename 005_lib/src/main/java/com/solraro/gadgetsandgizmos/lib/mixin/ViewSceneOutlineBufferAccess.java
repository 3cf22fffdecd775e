/*
 * Exposes OutlineBufferSource's private outlineBufferSource field through a Mixin-generated
 * getter, reached by casting an OutlineBufferSource to this interface.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OutlineBufferSource.class)
public interface ViewSceneOutlineBufferAccess {
    @Accessor("outlineBufferSource")
    MultiBufferSource.BufferSource gadgetsngizmos$outlineBufferSource();
}
