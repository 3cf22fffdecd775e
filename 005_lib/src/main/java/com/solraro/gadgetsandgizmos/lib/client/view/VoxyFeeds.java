/*
 * Renders a separate scene per owner through a reflected pipeline, renderer and viewport, while
 * putting back the caller's GL buffer bindings and the timing statistics afterwards. The
 * constructor reads the shared services from a system object and resolves the pipeline
 * constructor, the renderer factory and the timer fields once. On first use, each owner lazily
 * gets a Scene that builds its own pipeline and viewport from those shared services. render wraps
 * renderScene so that shader storage bindings are restored, and release or close frees the
 * per-owner objects.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43C;

final class VoxyFeeds implements AutoCloseable {
    /**
     * These services are read from the system object once, and every Scene built later is handed
     * the same instances.
     */
    private final Object model;
    private final Object geometry;
    private final Object nodes;
    private final Object cleaner;
    private final Object traversal;
    /**
     * Null when the constructor without a properties argument exists; Scene checks this to choose
     * which argument list to pass.
     */
    private final Object properties;

    private final Constructor<?> pipelineConstructor;
    private final Object factory;
    private final Method createRenderer;
    private final Method getStore;
    private final List<?> samplers;
    private final List<Field> timerFields;
    private final Field timerRunning;
    private final Object mainTimer;
    private final Method startTimer;
    /**
     * Keyed by identity, so two owners that compare equal still get separate pipelines and
     * viewports.
     */
    private final Map<Object, Scene> scenes = new IdentityHashMap<>();

    VoxyFeeds(Object system) throws ReflectiveOperationException {
        this.model = field(system, "modelService");
        this.geometry = field(system, "geometryData");
        this.nodes = field(system, "nodeManager");
        this.cleaner = field(system, "nodeCleaner");
        this.traversal = field(system, "traversal");

        Class<?> pipeline = Class.forName("me.cortex.voxy.client.core.NormalRenderPipeline", true, system.getClass().getClassLoader());
        Object properties = null;
        Constructor<?> constructor;
        // The form without properties is tried first; the properties field is only read when that
        // form is missing.
        try {
            constructor = pipeline.getDeclaredConstructor(nodes.getClass(), cleaner.getClass(), traversal.getClass(), BooleanSupplier.class);
        } catch (NoSuchMethodException current) {
            properties = field(system, "properties");
            constructor = pipeline.getDeclaredConstructor(
                    properties.getClass(), nodes.getClass(), cleaner.getClass(), traversal.getClass(), BooleanSupplier.class);
        }
        this.properties = properties;
        this.pipelineConstructor = constructor;
        this.pipelineConstructor.setAccessible(true);
        Method factoryMethod = system.getClass().getDeclaredMethod("getRenderBackendFactory");
        factoryMethod.setAccessible(true);
        // Invoked with a null receiver, so the factory method must be static; its result is shared
        // by every Scene.
        this.factory = factoryMethod.invoke(null);
        this.createRenderer = method(factory.getClass(), "create", 3);
        this.getStore = model.getClass().getMethod("getStore");

        Class<?> timing = Class.forName("me.cortex.voxy.client.TimingStatistics", true, system.getClass().getClassLoader());
        Field all = timing.getDeclaredField("allSamplers");
        all.setAccessible(true);
        // The sampler list is copied once here, so samplers added to the source list later are not
        // saved or restored.
        this.samplers = List.copyOf((List<?>) all.get(null));
        this.mainTimer = timing.getField("main").get(null);
        // Only instance fields are kept; they are read off the main timer's class and then applied
        // to every sampler in renderScene.
        this.timerFields = Arrays.stream(mainTimer.getClass().getDeclaredFields())
                .filter(val -> !Modifier.isStatic(val.getModifiers()))
                .toList();
        for (Field field : timerFields) field.setAccessible(true);
        this.timerRunning = mainTimer.getClass().getDeclaredField("running");
        this.timerRunning.setAccessible(true);
        this.startTimer = mainTimer.getClass().getMethod("start");
    }

    boolean render(Object owner, Matrix4fc view, Matrix4fc projection) throws ReflectiveOperationException {
        // Records the generic binding and indexed bindings 0 to 9, so the pipeline's own binds do
        // not leak into the caller's state; the finally block puts them back even when rendering
        // throws.
        int[] buffers = new int[10];
        int buffer = GL11.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING);
        for (int idx = 0; idx < buffers.length; idx++) buffers[idx] = GL30.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, idx);
        try {
            return renderScene(owner, view, projection);
        } finally {
            for (int idx = 0; idx < buffers.length; idx++) GL30.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, idx, buffers[idx]);
            GL15.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, buffer);
        }
    }

    private boolean renderScene(Object owner, Matrix4fc view, Matrix4fc projection) throws ReflectiveOperationException {
        // The Scene is created before the pose and target check, so an owner gets its pipeline
        // even on a frame that returns false without drawing.
        Scene scene = scenes.get(owner);
        if (scene == null) {
            scene = new Scene();
            scenes.put(owner, scene);
        }
        ViewPose pose = ViewSceneRenderer.capturePose();
        RenderTarget target = ViewSceneRenderer.captureTarget();
        if (pose == null || target == null) return false;
        // The vanilla projection receives the caller's matrix unchanged, while the viewport's own
        // projection is rebuilt from the pose FOV with near 8 and far 65536; for example, a 1920
        // by 1080 target gives an aspect of about 1.778.
        scene.vanillaProjection.invoke(scene.viewport, projection);
        scene.projection.invoke(scene.viewport, new Matrix4f().perspective((float) Math.toRadians(pose.fov()),
                (float) target.width / target.height, 8.0f, 65536.0f));
        scene.modelView.invoke(scene.viewport, view);
        scene.camera.invoke(scene.viewport, pose.position().x, pose.position().y, pose.position().z);
        scene.size.invoke(scene.viewport, target.width, target.height);
        scene.update.invoke(scene.viewport);
        // The frame id is advanced by reading and writing the public field, since no setter is
        // resolved for it.
        scene.frame.setInt(scene.viewport, scene.frame.getInt(scene.viewport) + 1);
        scene.clearDepth.invoke(scene.boundingDepth, 0);
        // Every instance field of every sampler is saved and running is cleared before the main
        // timer starts; the finally block writes the saved values back, so this render leaves the
        // statistics as they were, even on failure.
        Object[][] prev = new Object[samplers.size()][timerFields.size()];
        for (int idx = 0; idx < samplers.size(); idx++) {
            for (int col = 0; col < timerFields.size(); col++) prev[idx][col] = timerFields.get(col).get(samplers.get(idx));
            timerRunning.setBoolean(samplers.get(idx), false);
        }
        try {
            startTimer.invoke(mainTimer);
            // preSetup must run before runPipeline, which draws into the captured target's
            // framebuffer id at its size.
            scene.prepare.invoke(scene.pipeline, scene.viewport);
            scene.render.invoke(scene.pipeline, scene.viewport, target.frameBufferId, target.width, target.height);
            return true;
        } finally {
            for (int idx = 0; idx < samplers.size(); idx++)
                for (int col = 0; col < timerFields.size(); col++) timerFields.get(col).set(samplers.get(idx), prev[idx][col]);
        }
    }

    void release(Object owner) {
        // The Scene is removed before freeing, so if a free call fails it is no longer tracked and
        // close will not try it again.
        Scene scene = scenes.remove(owner);
        if (scene == null) return;
        try {
            scene.deleteViewport.invoke(scene.viewport);
            scene.freePipeline.invoke(scene.pipeline);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to release camera Voxy buffers", exception);
        }
    }

    @Override
    public void close() {
        // Iterates over a copy because release removes entries from the map.
        for (Object owner : List.copyOf(scenes.keySet())) release(owner);
    }

    /**
     * Walks up the superclass chain, so private fields declared on a parent are found; it throws
     * NoSuchFieldException with the name once no class has the field.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException exception) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * getMethods covers only public methods, inherited ones included; the first one matching both
     * name and parameter count is returned, so overloads with equal counts resolve in reflection
     * order.
     */
    private static Method method(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                method.setAccessible(true);
                return method;
            }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Owns one owner's pipeline, renderer and viewport, together with the viewport and pipeline
     * methods that renderScene and release call on them.
     */
    private final class Scene {
        private final Object pipeline;
        private final Object viewport;
        private final Object boundingDepth;
        private final Method vanillaProjection;
        private final Method projection;
        private final Method modelView;
        private final Method camera;
        private final Method size;
        private final Method update;
        private final Method clearDepth;
        private final Method prepare;
        private final Method render;
        private final Method deleteViewport;
        private final Method freePipeline;
        private final Field frame;

        private Scene() throws ReflectiveOperationException {
            // The supplier passed to the pipeline always answers false.
            pipeline = properties == null
                    ? pipelineConstructor.newInstance(nodes, cleaner, traversal, (BooleanSupplier) () -> false)
                    : pipelineConstructor.newInstance(properties, nodes, cleaner, traversal, (BooleanSupplier) () -> false);
            method(pipeline.getClass(), "setupExtraModelBakeryData", 1).invoke(pipeline, model);
            // The renderer is built from the pipeline, the model's store and the shared geometry,
            // then installed on the pipeline before the viewport is created from it.
            Object renderer = createRenderer.invoke(factory, pipeline, getStore.invoke(model), geometry);
            method(pipeline.getClass(), "setSectionRenderer", 1).invoke(pipeline, renderer);
            viewport = method(renderer.getClass(), "createViewport", 0).invoke(renderer);
            Class<?> type = viewport.getClass();
            vanillaProjection = method(type, "setVanillaProjection", 1);
            projection = method(type, "setProjection", 1);
            modelView = method(type, "setModelView", 1);
            camera = method(type, "setCamera", 3);
            size = method(type, "setScreenSize", 2);
            update = method(type, "update", 0);
            deleteViewport = method(type, "delete", 0);
            frame = type.getField("frameId");
            // The depth bounding buffer object is fetched once here and cleared through it on
            // every render.
            boundingDepth = type.getField("depthBoundingBuffer").get(viewport);
            clearDepth = method(boundingDepth.getClass(), "clear", 1);
            prepare = method(pipeline.getClass(), "preSetup", 1);
            render = method(pipeline.getClass(), "runPipeline", 4);
            freePipeline = method(pipeline.getClass(), "free", 0);
        }
    }
}
