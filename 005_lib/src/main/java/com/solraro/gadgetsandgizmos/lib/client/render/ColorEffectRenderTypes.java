/*
 * Builds render types for effect geometry: untextured coloured quads, quads drawn with a caller's
 * shader, and block-atlas textured quads. The class extends RenderStateShard only to reach its
 * protected shard constants, and its private constructor is never called. Every type built through
 * RenderType.create shares one layout: quads, buffer size 4096, no crumbling, sorted on upload,
 * LEQUAL depth test, colour-only writes and no culling. Each is either translucent or additive.
 * Two helpers copy float uniform values from one shader instance to another.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

public final class ColorEffectRenderTypes extends RenderStateShard {

    /**
     * Clearing disables blending and restores the default blend function, so render types drawn
     * afterwards start from default blend state.
     */
    private static final TransparencyStateShard ADDITIVE = new TransparencyStateShard(
            "gadgetsngizmos_effect_additive",
            () -> {
                RenderSystem.enableBlend();
                // SRC_ALPHA, ONE for color; ONE, ONE for alpha
                RenderSystem.blendFuncSeparate(770, 1, 1, 1);
            },
            () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }
    );

    /**
     * Both variants are built once at class load and shared through untextured, whereas color
     * builds a new instance on every call.
     */
    private static final RenderType COLOR = color(false);
    private static final RenderType COLOR_ADDITIVE = color(true);

    private ColorEffectRenderTypes() {
        super("gadgetsngizmos_color_effect", () -> {}, () -> {});
    }

    /**
     * The name ends in the flag, so the additive variant is "gadgetsngizmos_color_effect_true".
     * COLOR_WRITE writes no depth, so overlapping translucent layers do not hide one another.
     */
    public static RenderType color(boolean additive)
    {
        return RenderType.create(
                "gadgetsngizmos_color_effect_" + additive,
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(additive ? ADDITIVE : TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false)
        );
    }

    public static RenderType untextured(boolean additive)
    {
        return additive ? COLOR_ADDITIVE : COLOR;
    }

    /**
     * Uses the same state as color but takes the caller's vertex format and shader. The name is
     * passed straight through, so each caller supplies its own.
     */
    public static RenderType shader(String name,
                                    VertexFormat format,
                                    Supplier<ShaderInstance> shader,
                                    boolean additive)
    {
        return RenderType.create(
                name,
                format,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(shader))
                        .setTransparencyState(additive ? ADDITIVE : TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false)
        );
    }

    /**
     * Wraps an existing render type, copying its mode, buffer size, crumbling and sort flags.
     * Texture, blend and other state all come from source; only the shader is replaced. The
     * outline overrides make the wrapper report source's outline type and outline flag.
     */
    public static RenderType shader(String name,
                                    VertexFormat format,
                                    Supplier<ShaderInstance> shader,
                                    RenderType source)
    {
        return new RenderType(name, format, source.mode(), source.bufferSize(),
                source.affectsCrumbling(), source.sortOnUpload(),
                () -> {
                    // Order matters here: source's setup installs its own shader, so setShader
                    // must run afterwards to win.
                    source.setupRenderState();
                    RenderSystem.setShader(shader);
                },
                source::clearRenderState)
        {
            @Override
            public Optional<RenderType> outline()
            {
                return source.outline();
            }

            @Override
            public boolean isOutline()
            {
                return source.isOutline();
            }
        };
    }

    /**
     * Copies only the first float of the named uniform. If either shader lacks the uniform, or the
     * source has no float buffer, nothing happens.
     */
    public static void copyFloatUniform(ShaderInstance source,
                                        ShaderInstance target,
                                        String name)
    {
        if (source == null || target == null)
            return;
        final Uniform from = source.getUniform(name);
        final Uniform to = target.getUniform(name);
        if (from != null && to != null && from.getFloatBuffer() != null)
            to.set(from.getFloatBuffer().get(0));
    }

    public static void copyFloatUniforms(ShaderInstance source,
                                         ShaderInstance target,
                                         String... names)
    {
        if (source == null || target == null)
            return;
        for (String name : names)
        {
            final Uniform from = source.getUniform(name);
            final Uniform to = target.getUniform(name);
            if (from != null && to != null && from.getFloatBuffer() != null)
            {
                // Duplicating keeps the source buffer's position untouched, and rewinding reads
                // from index 0 whatever position was left. The copied length therefore runs from 0
                // to the buffer's limit.
                final FloatBuffer buffer = from.getFloatBuffer().duplicate();
                buffer.rewind();
                final float[] values = new float[buffer.remaining()];
                buffer.get(values);
                to.set(values);
            }
        }
    }

    /**
     * Block vertex format with the mipmapped block atlas and lightmap, for shading textured block
     * geometry with a custom shader.
     */
    public static RenderType texturedShader(String name,
                                            Supplier<ShaderInstance> shader,
                                            boolean additive)
    {
        return RenderType.create(
                name,
                DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(new ShaderStateShard(shader))
                        .setTextureState(BLOCK_SHEET_MIPPED)
                        .setLightmapState(LIGHTMAP)
                        .setTransparencyState(additive ? ADDITIVE : TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false)
        );
    }

}
