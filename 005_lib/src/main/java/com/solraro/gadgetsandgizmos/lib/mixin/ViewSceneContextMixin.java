/*
 * Gives LevelRenderer the ViewSceneContextAccess interface so capture code can swap its render
 * buffers and the view's output target, camera, light texture and partial tick in one call and put
 * them back later with the returned Runnable, as ViewSceneLightmapMixin does for GameRenderer.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneContextAccess;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Temporarily swaps LevelRenderer's render buffers and view context for a view capture. The level
 * renderer keeps no output target, camera, light texture or partial tick of its own, so those are
 * held here.
 */
@Mixin(LevelRenderer.class)
public abstract class ViewSceneContextMixin implements ViewSceneContextAccess {
    @Shadow @Final @Mutable private RenderBuffers renderBuffers;
    @Unique private RenderTarget gadgetsngizmos$output;
    @Unique private Camera gadgetsngizmos$camera;
    @Unique private LightTexture gadgetsngizmos$lightTexture;
    @Unique private float gadgetsngizmos$partialTick;

    @Override
    public Runnable gadgetsngizmos$useViewContext(RenderTarget output, RenderBuffers buffers, Camera camera,
            LightTexture lightTexture, float partialTick) {
        // As in ViewSceneLightmapMixin, the returned lambda restores exactly the values saved here,
        // so nested swaps must be undone innermost first.
        RenderTarget prevOutput = gadgetsngizmos$output; RenderBuffers prevBuffers = renderBuffers;
        Camera prevCamera = gadgetsngizmos$camera; LightTexture prevLight = gadgetsngizmos$lightTexture;
        float prevTick = gadgetsngizmos$partialTick;
        gadgetsngizmos$output = output; renderBuffers = buffers; gadgetsngizmos$camera = camera;
        gadgetsngizmos$lightTexture = lightTexture; gadgetsngizmos$partialTick = partialTick;
        return () -> { gadgetsngizmos$output = prevOutput; renderBuffers = prevBuffers; gadgetsngizmos$camera = prevCamera;
            gadgetsngizmos$lightTexture = prevLight; gadgetsngizmos$partialTick = prevTick; };
    }
}
