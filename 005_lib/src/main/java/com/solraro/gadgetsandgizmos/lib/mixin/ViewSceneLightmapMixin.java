/*
 * Gives GameRenderer the ViewSceneCameraAccess interface so capture code can swap four of its
 * fields in one call and put them back later with the returned Runnable. It also wraps the
 * lightTexture getter so that a non-null ViewSceneRenderer.captureLightmap result replaces the
 * vanilla answer. The getter wrapper doesn't depend on the field swap, so both paths decide the
 * lightmap independently.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneCameraAccess;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Temporarily swaps GameRenderer's camera, lightmap, render buffers and render distance for a
 * view capture, and hands out the capture's lightmap while one is active.
 */
@Mixin(GameRenderer.class)
public abstract class ViewSceneLightmapMixin implements ViewSceneCameraAccess {
    @Shadow @Final @Mutable private Camera mainCamera;
    @Shadow @Final @Mutable private LightTexture lightTexture;
    @Shadow @Final @Mutable private RenderBuffers renderBuffers;
    @Shadow private float renderDistance;

    @Override
    public Runnable gadgetsngizmos$useViewCamera(Camera camera, LightTexture lightmap,
            RenderBuffers buffers, float distance) {
        // The old values are kept in locals before being overwritten, and the returned lambda
        // closes over them, so running it restores exactly this state. Nested swaps must be undone
        // innermost first: restoring the outer swap before the inner one would leave the inner
        // one's saved values in place afterwards.
        Camera prevCamera = mainCamera; LightTexture prevLightmap = lightTexture;
        RenderBuffers prevBuffers = renderBuffers; float prevDistance = renderDistance;
        mainCamera = camera; lightTexture = lightmap; renderBuffers = buffers;
        renderDistance = distance;
        return () -> { mainCamera = prevCamera; lightTexture = prevLightmap;
            renderBuffers = prevBuffers; renderDistance = prevDistance; };
    }

    @WrapMethod(method = "lightTexture")
    private LightTexture captureLightmap(Operation<LightTexture> original) {
        LightTexture light = ViewSceneRenderer.captureLightmap();
        // A null from captureLightmap means no capture lightmap is set, so the original getter
        // runs.
        return light == null ? original.call() : light;
    }
}
