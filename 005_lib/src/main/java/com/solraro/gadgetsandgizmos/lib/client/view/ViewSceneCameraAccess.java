/*
 * Declares one hook that takes a camera, light texture, render buffers and partial tick, and hands
 * a Runnable back to the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderBuffers;

public interface ViewSceneCameraAccess {
	Runnable gadgetsngizmos$useViewCamera(Camera camera, LightTexture lightTexture, RenderBuffers buffers, float partialTick);
}
