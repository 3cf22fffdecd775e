/*
 * Declares one hook that takes an output render target, render buffers, camera, light texture and
 * partial tick, and hands a Runnable back to the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;

public interface ViewSceneContextAccess {
	Runnable gadgetsngizmos$useViewContext(RenderTarget output, RenderBuffers buffers, Camera camera, LightTexture lightTexture, float partialTick);
}
