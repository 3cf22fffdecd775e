/*
 * Drives an external LOD terrain renderer through reflection so it can draw into a secondary
 * view's render target using that view's own camera. The constructor looks up every class, field
 * and method once and creates a private terrain shader. For each owner, render builds a render
 * state, updates that owner's cached parameters, gathers enabled sections and culls them against a
 * frustum. It then issues two shader render calls while the renderer's active shader is
 * temporarily swapped out. Each owner's Scene stays in an identity map until release or close, and
 * close also frees the shader, so render must not be called after it.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

final class DistantHorizonFeeds implements AutoCloseable {
    private final Object client;
    private final Object pass;
    private final Object shader;
    private final Object meta;
    private final Object enabled;
    private final Object mode;
    private final Object textured;
    private final Object atlas;
    private final Constructor<?> stateConstructor;
    private final Constructor<?> paramsConstructor;
    private final Constructor<?> matrixConstructor;
    private final Constructor<?> listConstructor;
    private final Method update;
    private final Method wrappedLevel;
    private final Method profiler;
    private final Method fill;
    private final Method bind;
    private final Method render;
    private final Method free;
    private final Method listClear;
    private final Method listAdd;
    private final Method sections;
    private final Method configValue;
    private final Method sectionEnabled;
    private final Method minX;
    private final Method minZ;
    private final Method blockWidth;
    private final Method atlasBind;
    private final Method setMatrix;
    /**
     * Uniform locations are read from the shader's public int fields after tryInit, and render
     * writes them directly with glUniform once the shader is bound.
     */
    private final int temporalUniform;
    private final int ditherUniform;
    private final int noiseUniform;
    private final int clipUniform;
    private final Field projection;
    private final Field modelView;
    private final Field frameTime;
    private final Field level;
    private final Field dhProjection;
    private final Field handler;
    private final Field tree;
    private final Field buffer;
    private final Field pos;
    private final Field activeShader;
    private final Field lightmap;
    /**
     * The map is keyed by identity, so two owners that are equal() still get separate Scenes.
     * Entries persist until release or close.
     */
    private final Map<Object, Scene> scenes = new IdentityHashMap<>();

    // Returns null when Distant Horizons is not installed.
    static DistantHorizonFeeds create() throws ReflectiveOperationException {
        // Only ClassNotFoundException yields null. A missing field or method on a class that is
        // present, or a missing enum constant, still propagates to the caller.
        try {
            return new DistantHorizonFeeds();
        } catch (ClassNotFoundException err) {
            return null;
        }
    }

    private DistantHorizonFeeds() throws ReflectiveOperationException {
        Class<?> api = Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi");
        Field mc = api.getDeclaredField("MC_CLIENT");
        mc.setAccessible(true);
        client = mc.get(null);
        wrappedLevel = client.getClass().getMethod("getWrappedClientLevel");
        profiler = client.getClass().getMethod("getProfiler");
        Class<?> state = Class.forName("com.seibel.distanthorizons.core.api.internal.rendering.DhRenderState");
        Class<?> params = Class.forName("com.seibel.distanthorizons.core.render.RenderParams");
        Class<? extends Enum> passType = (Class<? extends Enum>) Class.forName("com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass");
        // Enum.valueOf throws IllegalArgumentException if the constant is absent, and create does
        // not catch that exception.
        pass = Enum.valueOf(passType, "OPAQUE_AND_TRANSPARENT");
        stateConstructor = state.getConstructor();
        paramsConstructor = params.getConstructor();
        projection = state.getField("mcProjectionMatrix");
        modelView = state.getField("mcModelViewMatrix");
        frameTime = state.getField("partialTickTime");
        level = state.getField("clientLevelWrapper");
        // This constructor takes a Matrix4fc and comes from the state's projection field type. It
        // is reused to wrap the view matrix and to build the copy passed to setMatrix.
        matrixConstructor = projection.getType().getConstructor(Matrix4fc.class);
        dhProjection = params.getField("dhProjectionMatrix");
        handler = params.getField("renderBufferHandler");
        // The set method is looked up on the dhProjection field's own type, so render copies
        // values into the existing matrix instead of replacing the field.
        setMatrix = dhProjection.getType().getMethod("set", dhProjection.getType());
        lightmap = params.getField("lightmap");
        update = params.getMethod("update", passType, state);
        Class<?> handlerType = Class.forName("com.seibel.distanthorizons.core.render.RenderBufferHandler");
        tree = handlerType.getField("lodQuadTree");
        sections = tree.getType().getMethod("populateListWithEnabledRenderSections", ArrayList.class);
        Class<?> section = Class.forName("com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection");
        buffer = section.getField("renderBufferContainer");
        pos = section.getField("pos");
        sectionEnabled = section.getMethod("getRenderingEnabled");
        Class<?> sectionPos = Class.forName("com.seibel.distanthorizons.core.pos.DhSectionPos");
        minX = sectionPos.getMethod("getMinCornerBlockX", long.class);
        minZ = sectionPos.getMethod("getMinCornerBlockZ", long.class);
        blockWidth = sectionPos.getMethod("getBlockWidth", long.class);
        Class<?> lists = Class.forName("com.seibel.distanthorizons.core.util.objects.SortedArraySet");
        listConstructor = lists.getConstructor(Comparator.class);
        listClear = lists.getMethod("clear");
        listAdd = lists.getMethod("add", Object.class);
        Class<?> shaderType = Class.forName("com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge");
        // The shader must be constructed and tryInit invoked before the uniform fields are read,
        // because those locations are read from this instance.
        shader = shaderType.getConstructor().newInstance();
        shaderType.getMethod("tryInit").invoke(shader);
        temporalUniform = shaderType.getField("uFrameMod8").getInt(shader);
        ditherUniform = shaderType.getField("uDitherDhRendering").getInt(shader);
        noiseUniform = shaderType.getField("uNoiseEnabled").getInt(shader);
        clipUniform = shaderType.getField("uClipDistance").getInt(shader);
        bind = shaderType.getMethod("bind");
        free = shaderType.getMethod("free");
        Class<?> renderParam = Class.forName("com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam");
        fill = shaderType.getMethod("fillUniformData", renderParam);
        // The signature is built from the already resolved params, list and profiler return types,
        // so those lookups must come first.
        render = shaderType.getMethod("render", params, boolean.class, lists, profiler.getReturnType());
        Class<?> metaType = Class.forName("com.seibel.distanthorizons.common.render.openGl.GlDhMetaRenderer_neoforge");
        meta = metaType.getField("INSTANCE").get(null);
        activeShader = metaType.getField("shaderProgramForThisFrame");
        enabled = Class.forName("com.seibel.distanthorizons.core.config.Config$Client")
                .getField("quickEnableRendering").get(null);
        mode = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Debugging")
                .getField("rendererMode").get(null);
        textured = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Graphics$Texture")
                .getField("enableTexturedLods").get(null);
        // One get method, taken from enabled's class, is reused for mode and textured. This relies
        // on all three config objects sharing that class.
        configValue = enabled.getClass().getMethod("get");
        Class<?> atlasType = Class.forName("com.seibel.distanthorizons.common.render.openGl.terrain.GlBlockTextureAtlas");
        atlas = atlasType.getField("INSTANCE").get(null);
        atlasBind = atlasType.getMethod("bind");
    }

    boolean render(Object owner, Matrix4fc view, Matrix4fc ignored, float partialTick)
            throws ReflectiveOperationException {
        // Only draw when DH rendering is enabled and uses its default renderer mode.
        if (!Boolean.TRUE.equals(configValue.invoke(enabled)) || !"DEFAULT".equals(configValue.invoke(mode).toString())) return false;
        // The Scene is created even when a later check returns false, so it persists for the next
        // frame.
        Scene scene = scenes.get(owner);
        if (scene == null) {
            scene = new Scene();
            scenes.put(owner, scene);
        }
        Object wrapped = wrappedLevel.invoke(client);
        if (wrapped == null) return false;
        ViewPose pose = ViewSceneRenderer.capturePose();
        RenderTarget target = ViewSceneRenderer.captureTarget();
        // The projection uses the captured FOV and the target's aspect ratio with a fixed near and
        // far plane. For example, a 1920 by 1080 target gives an aspect of about 1.778.
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(pose.fov()),
                (float) target.width / (float) target.height, 8.0F, 65536.0F);
        Object state = stateConstructor.newInstance();
        projection.set(state, matrixConstructor.newInstance(proj));
        modelView.set(state, matrixConstructor.newInstance(view));
        frameTime.setFloat(state, partialTick);
        level.set(state, wrapped);
        update.invoke(scene.params, pass, state);
        // This runs after update, so proj is the value last written into the parameters'
        // projection matrix before drawing.
        setMatrix.invoke(dhProjection.get(scene.params), matrixConstructor.newInstance(proj));
        Object buffers = handler.get(scene.params);
        Object light = lightmap.get(scene.params);
        // Returning here happens before any GL state is touched, so nothing is drawn and the
        // active shader is unchanged.
        if (buffers == null || light == null) return false;
        // The reused list is cleared first so sections from the previous frame do not pile up.
        scene.sections.clear();
        sections.invoke(tree.get(buffers), scene.sections);
        // The culled buffer set is rebuilt from scratch each frame.
        listClear.invoke(scene.buffers);
        // Cull LOD sections against the camera frustum in world space.
        FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(proj).mul(view)
                .translate((float) -pose.position().x, (float) -pose.position().y, (float) -pose.position().z));
        for (Object section : scene.sections) {
            if (Boolean.TRUE.equals(sectionEnabled.invoke(section))) {
                Object val = buffer.get(section);
                if (val != null) {
                    long key = pos.getLong(section);
                    // The section position is a packed long passed to static methods, which is why
                    // the receiver is null.
                    int x = (int) minX.invoke(null, key);
                    int z = (int) minZ.invoke(null, key);
                    int width = (int) blockWidth.invoke(null, key);
                    // The box runs from the section's minimum corner to corner plus width on x and
                    // z, over a fixed vertical range. For example, x=512 with width 64 spans 512
                    // to 576.
                    if (frustum.testAab(x, -2048.0F, z, x + width, 4096.0F, z + width))
                        listAdd.invoke(scene.buffers, val);
                }
            }
        }
        // The previous active shader is restored in finally, so the renderer's own pass gets its
        // shader back even if a reflective call throws.
        Object prev = activeShader.get(meta);
        try {
            activeShader.set(meta, shader);
            bind.invoke(shader);
            fill.invoke(shader, scene.params);
            // The uniforms are written after bind because glUniform affects the currently bound
            // program. They come after fill so these values are the last ones written.
            GL20.glUniform1i(temporalUniform, -1);
            GL20.glUniform1i(ditherUniform, 0);
            GL20.glUniform1i(noiseUniform, 0);
            // For example, a capture distance of 200 gives 184, while 20 gives 4, which is raised
            // to the floor of 8.
            GL20.glUniform1f(clipUniform, Math.max(8.0F, ViewSceneRenderer.captureDistance() - 16.0F));
            // The lightmap texture goes on unit 0, and the block atlas is bound only when textured
            // LODs are enabled in config.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                    (int) light.getClass().getMethod("getOpenGlId").invoke(light));
            if (Boolean.TRUE.equals(configValue.invoke(textured))) atlasBind.invoke(atlas);
            // Drawing targets the captured render target, with depth testing using LEQUAL and
            // depth writes on.
            target.bindWrite(true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
            // render is invoked first with true and then with false, over the same parameters and
            // culled buffers, fetching the profiler for each call.
            render.invoke(shader, scene.params, true, scene.buffers, profiler.invoke(client));
            render.invoke(shader, scene.params, false, scene.buffers, profiler.invoke(client));
            // true is returned only when both render invocations complete without throwing.
            return true;
        } finally {
            activeShader.set(meta, prev);
        }
    }

    void release(Object owner) {
        // This drops the owner's cached parameters and lists; a later render for that owner
        // rebuilds them.
        scenes.remove(owner);
    }

    @Override
    public void close() {
        // Scenes are cleared before the shader is freed, and a reflective failure is rethrown
        // unchecked because close() declares no checked exception.
        scenes.clear();
        try {
            free.invoke(shader);
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Unable to release camera DH shader", err);
        }
    }

    /**
     * Per-owner state holds the renderer parameters, the culled buffer set and the reusable
     * section list, reused across frames for the same owner.
     */
    private final class Scene {
        private final Object params;
        private final Object buffers;
        private final ArrayList<Object> sections = new ArrayList<>();

        private Scene() throws ReflectiveOperationException {
            params = paramsConstructor.newInstance();
            // The comparator orders buffers by identity hash code, so the sorted set needs no
            // knowledge of the buffer type.
            buffers = listConstructor.newInstance((Comparator<Object>) (a, b) ->
                    Integer.compare(System.identityHashCode(a), System.identityHashCode(b)));
        }
    }
}
