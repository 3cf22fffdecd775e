/*
 * Defines two render types that draw a texture as opaque, unculled quads through custom shaders:
 * an unlit one with position-texture-colour vertices and a lit one that also uses the lightmap.
 * The shaders are created in RegisterShadersEvent and stored in static fields. The shader shards
 * read those fields through suppliers, so render types can be built before registration, but they
 * must not be drawn until registration has run. The class extends RenderStateShard only to reach
 * its protected shard constants such as NO_CULL and LIGHTMAP.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class SceneRenderTypes extends RenderStateShard {

  private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "scene_texture");
  private static final ResourceLocation LIT_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
      "gadgetsngizmos",
      "scene_texture_lit"
  );
  /**
   * Assigned by the callbacks in registerShader and null until then. They are reassigned each time
   * the event fires again, and the suppliers below always read the current value.
   */
  private static ShaderInstance shader;
  private static ShaderInstance litShader;
  private static final ShaderStateShard SCENE_SHADER = new ShaderStateShard(() -> shader);
  private static final ShaderStateShard LIT_SCENE_SHADER = new ShaderStateShard(() -> litShader);

  private SceneRenderTypes() {
    super("gadgetsngizmos_scene_texture", () -> {}, () -> {});
  }

  /**
   * Each call builds a new RenderType with a 1536-byte buffer that does not affect crumbling and
   * does not sort on upload. The texture shard with blur on and mipmap off samples linearly
   * without mipmaps.
   */
  public static RenderType opaqueTexture(ResourceLocation texture) {
    return RenderType.create(
        "gadgetsngizmos_scene_texture",
        DefaultVertexFormat.POSITION_TEX_COLOR,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(SCENE_SHADER)
            .setTextureState(new TextureStateShard(texture, true, false))
            .setTransparencyState(NO_TRANSPARENCY)
            .setCullState(NO_CULL)
            .createCompositeState(false)
    );
  }

  /**
   * Uses the colour-before-texture format with lightmap, which must match the format SceneShader
   * passes for the lit shader, and turns on the lightmap state.
   */
  public static RenderType litOpaqueTexture(ResourceLocation texture) {
    return RenderType.create(
        "gadgetsngizmos_lit_scene_texture",
        DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(LIT_SCENE_SHADER)
            .setTextureState(new TextureStateShard(texture, true, false))
            .setTransparencyState(NO_TRANSPARENCY)
            .setCullState(NO_CULL)
            .setLightmapState(LIGHTMAP)
            .createCompositeState(false)
    );
  }

  /**
   * Must be called from the RegisterShadersEvent listener. An IOException from loading either
   * shader's resources propagates to the caller, and the second shader is then not registered.
   */
  public static void registerShader(RegisterShadersEvent evt) throws IOException {
    evt.registerShader(new SceneShader(evt.getResourceProvider(), false), val -> shader = val);
    evt.registerShader(new SceneShader(evt.getResourceProvider(), true), val -> litShader = val);
  }

  private static final class SceneShader extends ShaderInstance {

    /**
     * Holds the result of the reflective lookup below; it stays null when Iris is absent, so later
     * calls return false cheaply.
     */
    private Field shadowPass;
    private boolean shadowPassChecked;

    private SceneShader(ResourceProvider resources, boolean lit) throws IOException {
      super(
          resources,
          lit ? LIT_SHADER_ID : SHADER_ID,
          lit ? DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP : DefaultVertexFormat.POSITION_TEX_COLOR
      );
    }

    // Skips this shader while Iris renders its shadow pass.
    public boolean iris$shouldSkipThis() {
      // The lookup runs only once. If Iris is absent, the method returns false and never retries.
      // If Iris is present but lacks the field, the failure is turned into an
      // IllegalStateException.
      if (!shadowPassChecked) {
        shadowPassChecked = true;
        try {
          shadowPass = Class.forName(
              "net.irisshaders.iris.shadows.ShadowRenderer",
              false,
              getClass().getClassLoader()
          ).getField("ACTIVE");
        } catch (ClassNotFoundException err) {
          return false;
        } catch (NoSuchFieldException err) {
          throw new IllegalStateException("Iris shadow pass contract is unavailable", err);
        }
      }
      try {
        // Reads the static ACTIVE flag, which is why a null receiver is passed.
        return shadowPass != null && shadowPass.getBoolean(null);
      } catch (IllegalAccessException err) {
        throw new IllegalStateException("Iris shadow pass could not be read", err);
      }
    }
  }
}
