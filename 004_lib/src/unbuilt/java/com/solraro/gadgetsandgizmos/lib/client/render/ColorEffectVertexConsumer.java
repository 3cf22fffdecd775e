/*
 * Recolours vertices on their way to another consumer. Each addVertex samples the preset at the
 * fixed time and at a progress value taken from the position, or later from the texture v
 * coordinate. The colour is then either replaced here by the tint scaled by its luminance, or, in
 * shader mode, passed through while the tint goes into the normal slot for the shader. Each vertex
 * must start with addVertex before its colour and UV are set.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

public final class ColorEffectVertexConsumer implements VertexConsumer {
	private final VertexConsumer delegate;
	private final ColorEffectPreset preset;
	private final double time;
	private final Progress progress;
	private final boolean shaderTint;
	private final boolean textureProgress;
	private int tint;
	/**
	 * Per-vertex flags, reset in addVertex, that track whether colour and UV have arrived.
	 */
	private boolean hasColor, hasUv;
	private int pendingRed, pendingGreen, pendingBlue, pendingAlpha;

	public ColorEffectVertexConsumer(VertexConsumer delegate, ColorEffectPreset preset, double time,
			Progress progress, boolean shaderTint) {
		this(delegate, preset, time, progress, shaderTint, false);
	}

	public ColorEffectVertexConsumer(VertexConsumer delegate, ColorEffectPreset preset, double time,
			Progress progress, boolean shaderTint, boolean textureProgress) {
		this.delegate = delegate;
		this.preset = preset;
		this.time = time;
		this.progress = progress;
		this.shaderTint = shaderTint;
		this.textureProgress = textureProgress;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		tint = preset.sample(time, progress.sample(x, y, z), 0);
		hasColor = hasUv = false;
		delegate.addVertex(x, y, z);
		return this;
	}
	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		if (shaderTint || !preset.active())
			delegate.setColor(red, green, blue, alpha);
		else if (textureProgress && !hasUv) {
			pendingRed = red;
			pendingGreen = green;
			pendingBlue = blue;
			pendingAlpha = alpha;
		} else {
			// With red 255, green 0 and blue 0, brightness is 0.2126, so a tint of 0xFF8000 is
			// written as (54, 27, 0) with the original alpha.
			float brightness = (0.2126f * red + 0.7152f * green + 0.0722f * blue) / 255f;
			delegate.setColor(Math.round(((tint >> 16) & 0xFF) * brightness),
					Math.round(((tint >> 8) & 0xFF) * brightness), Math.round((tint & 0xFF) * brightness), alpha);
		}
		hasColor = true;
		// With texture progress, the tint must wait for the UV, so it is written by whichever of
		// setColor and setUv comes second.
		if (shaderTint && (!textureProgress || hasUv))
			writeTint();
		return this;
	}
	/**
	 * With texture progress, the tint is resampled from v, overriding the position-based value.
	 */
	@Override public VertexConsumer setUv(float u, float v) { if (textureProgress) tint = preset.sample(time, v, 0); delegate.setUv(u, v); boolean deferred = !shaderTint && textureProgress && hasColor && !hasUv && preset.active(); hasUv = true; if (deferred) setColor(pendingRed, pendingGreen, pendingBlue, pendingAlpha); if (shaderTint && textureProgress && hasColor) writeTint(); return this; }
	@Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
	@Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
	/**
	 * In shader mode the caller's normals are dropped because the normal slot holds the tint.
	 */
	@Override public VertexConsumer setNormal(float x, float y, float z) { if (!shaderTint) delegate.setNormal(x, y, z); return this; }
	// The tint travels in the normal attribute; a negative value tells the shader to leave the colour unchanged.
	private void writeTint() { if (preset.active()) delegate.setNormal(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f); else delegate.setNormal(-1f, -1f, -1f); }

	/**
	 * Maps a vertex position to the progress value used to sample the preset.
	 */
	@FunctionalInterface
	public interface Progress {
		float sample(float x, float y, float z);
	}
}
