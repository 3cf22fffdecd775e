/*
 * Wraps a VertexConsumer and recolours each vertex from a preset as it passes through. addVertex
 * samples progress at the position and a tint from the preset. setColor then either writes the
 * luminance-scaled tint as the colour, or, in shader-tint mode, forwards the colour unchanged and
 * writes the tint or progress into the Normal slot. Per-vertex state resets in addVertex, so every
 * vertex must begin with addVertex before its colour and UV.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Tints geometry with a color-effect preset, either directly in the vertex
 * color or through the shader's Normal channel.
 */
public final class ColorEffectVertexConsumer implements VertexConsumer {

    @FunctionalInterface
    public interface Progress { float sample(float x, float y, float z); }

    /**
     * Maps incoming positions through the inverse of pose before sampling worldProgress. The
     * returned function reuses one scratch vector, so it should not be sampled from several
     * threads at once.
     */
    public static Progress localProgress(Matrix4fc pose, Progress worldProgress) {
        final Matrix4f inverse = new Matrix4f(pose).invert();
        final Vector3f scratch = new Vector3f();
        return (x, y, z) -> {
            inverse.transformPosition(x, y, z, scratch);
            return worldProgress.sample(scratch.x, scratch.y, scratch.z);
        };
    }

    private final VertexConsumer delegate;
    private final ColorEffectPreset preset;
    private final double time;
    private final Progress progress;

    /** True for paths that expose the shared item-shader Normal channel. */
    private final boolean shaderTint;
    /** True when the tint is sampled from the texture V coordinate. */
    private final boolean textureProgress;
    /**
     * When set, Normal carries clamped progress for ColorEffectShaderPreset instead of an RGB
     * tint.
     */
    private final boolean shaderProgress;
    /**
     * Per-vertex state, reset in addVertex, that records whether colour and UV have arrived yet.
     */
    private float sampledProgress;
    private int tint;
    private boolean hasColor;
    private boolean hasUv;
    private float pendingBrightness;
    private int pendingAlpha;

    public ColorEffectVertexConsumer(VertexConsumer delegate,
                                     ColorEffectPreset preset,
                                     double time,
                                     Progress progress,
                                     boolean shaderTint) {
        this(delegate, preset, time, progress, shaderTint, false);
    }

    public ColorEffectVertexConsumer(VertexConsumer delegate,
                                     ColorEffectPreset preset,
                                     double time,
                                     Progress progress,
                                     boolean shaderTint,
                                     boolean textureProgress) {
        this(delegate, preset, time, progress, shaderTint, textureProgress, false);
    }

    /** Emits clamped per-vertex progress in the color-effect shader's Normal slot. */
    public static ColorEffectVertexConsumer shaderProgress(VertexConsumer delegate,
                                                           Progress progress) {
        // The default preset and zero time are placeholders here: in progress mode writeTint never
        // reads the tint.
        return new ColorEffectVertexConsumer(delegate, ColorEffectPreset.DEFAULT,
                0.0, progress, true, false, true);
    }

    private ColorEffectVertexConsumer(VertexConsumer delegate,
                                      ColorEffectPreset preset,
                                      double time,
                                      Progress progress,
                                      boolean shaderTint,
                                      boolean textureProgress,
                                      boolean shaderProgress) {
        this.delegate = delegate;
        this.preset = preset;
        this.time = time;
        this.progress = progress;
        this.shaderTint = shaderTint;
        this.textureProgress = textureProgress;
        this.shaderProgress = shaderProgress;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z)
    {
        // Progress and tint are sampled before forwarding, and the flags reset for the new vertex.
        sampledProgress = progress.sample(x, y, z);
        tint = preset.sample(time, sampledProgress, 0);
        hasColor = false;
        hasUv = false;
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha)
    {
        // In shader-tint mode or with an inactive preset, the colour passes through unchanged.
        // Otherwise the incoming colour's luminance in 0..1 scales the tint, so white keeps the
        // full tint and mid grey 128 gives about half.
        if (shaderTint || !preset.active())
            delegate.setColor(red, green, blue, alpha);
        else
        {
            final float brightness = (0.2126F * red + 0.7152F * green + 0.0722F * blue) / 255.0F;
            if (textureProgress && !hasUv)
            {
                pendingBrightness = brightness;
                pendingAlpha = alpha;
            }
            else
                writeColor(brightness, alpha);
        }
        hasColor = true;
        // Normal is written exactly once per vertex. Without textureProgress it is written on
        // colour; with it, it is written on whichever of colour and UV arrives second.
        if (shaderTint && (!textureProgress || hasUv))
            writeTint();
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v)
    {
        // With texture progress, V replaces the position-based progress for the tint only;
        // sampledProgress keeps the position value.
        if (textureProgress)
            tint = preset.sample(time, v, 0);
        delegate.setUv(u, v);
        if (textureProgress && hasColor && !shaderTint && preset.active())
            writeColor(pendingBrightness, pendingAlpha);
        hasUv = true;
        if (shaderTint && textureProgress && hasColor)
            writeTint();
        return this;
    }

    @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z)
    {
        // In shader-tint mode the caller's normal is dropped, because the Normal slot carries the
        // tint.
        if (!shaderTint)
            delegate.setNormal(x, y, z);
        return this;
    }

    /**
     * Progress mode writes clamped progress in x, with NaN or infinity becoming 0. Otherwise it
     * writes the tint as 0..1 RGB, or -1 for an inactive preset, which the tint fragment shader
     * reads as leaving the colour untouched.
     */
    private void writeTint() {
        if (shaderProgress)
            delegate.setNormal(Float.isFinite(sampledProgress)
                            ? Math.clamp(sampledProgress, 0.0F, 1.0F) : 0.0F,
                    0.0F, 0.0F);
        else if (preset.active())
            delegate.setNormal(((tint >> 16) & 255) / 255.0F,
                    ((tint >> 8) & 255) / 255.0F,
                    (tint & 255) / 255.0F);
        else
            delegate.setNormal(-1.0F, -1.0F, -1.0F);
    }

    private void writeColor(float brightness, int alpha) {
        delegate.setColor(Math.round(((tint >> 16) & 255) * brightness),
                Math.round(((tint >> 8) & 255) * brightness),
                Math.round((tint & 255) * brightness),
                alpha);
    }
}
