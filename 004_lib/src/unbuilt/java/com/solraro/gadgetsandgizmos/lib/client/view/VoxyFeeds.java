/*
 * Runs extra Voxy render passes through reflection, giving each camera source its own pipeline and
 * viewport over the system's shared world data. The constructor resolves Voxy's services, pipeline
 * constructor, backend factory and timing samplers once; a Scene is built lazily per owner on
 * first render and caches its own handles. Each pass draws into the capture target, then restores
 * shader storage bindings and Voxy's timer state; release or close frees the per-owner objects.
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
import org.lwjgl.opengl.GL43;

/** Reflection-only Voxy render feeds, one scene per owning camera source. */
final class VoxyFeeds implements AutoCloseable {
    private final Object model;
    private final Object geometry;
    private final Object nodes;
    private final Object cleaner;
    private final Object traversal;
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
     * Keyed by identity, so each owner object gets its own scene regardless of equals.
     */
    private final Map<Object, Scene> scenes = new IdentityHashMap<>();

    VoxyFeeds(Object system) throws ReflectiveOperationException {
        model = field(system, "modelService");
        geometry = field(system, "geometryData");
        nodes = field(system, "nodeManager");
        cleaner = field(system, "nodeCleaner");
        traversal = field(system, "traversal");
        Class<?> pipelineType = Class.forName(
                "me.cortex.voxy.client.core.NormalRenderPipeline",
                true,
                system.getClass().getClassLoader()
        );
        pipelineConstructor = pipelineType.getDeclaredConstructor(
                nodes.getClass(),
                cleaner.getClass(),
                traversal.getClass(),
                BooleanSupplier.class
        );
        pipelineConstructor.setAccessible(true);
        Method factoryMethod = system.getClass().getDeclaredMethod("getRenderBackendFactory");
        factoryMethod.setAccessible(true);
        // Invoked with a null receiver, so getRenderBackendFactory must be static.
        factory = factoryMethod.invoke(null);
        createRenderer = method(factory.getClass(), "create", 3);
        getStore = model.getClass().getMethod("getStore");
        Class<?> timing = Class.forName(
                "me.cortex.voxy.client.TimingStatistics",
                true,
                system.getClass().getClassLoader()
        );
        Field all = timing.getDeclaredField("allSamplers");
        all.setAccessible(true);
        // Copied once, so samplers added later are neither saved nor restored.
        samplers = List.copyOf((List<?>) all.get(null));
        mainTimer = timing.getField("main").get(null);
        // Instance fields declared by the main timer's class, read from and written back to every
        // sampler around each pass.
        timerFields = Arrays.stream(mainTimer.getClass().getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers())).toList();
        for (Field field : timerFields) {
            field.setAccessible(true);
        }
        timerRunning = mainTimer.getClass().getDeclaredField("running");
        timerRunning.setAccessible(true);
        startTimer = mainTimer.getClass().getMethod("start");
    }

    boolean render(Object owner, Matrix4fc view, Matrix4fc projection)
            throws ReflectiveOperationException {
        // Save and restore the shader storage buffer bindings around Voxy's pipeline
        int[] buffers = new int[10];
        // glBindBufferBase also overwrites the generic binding, which is why the generic one is
        // restored last.
        int buffer = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, i);
        }
        try {
            return renderScene(owner, view, projection);
        } finally {
            for (int i = 0; i < buffers.length; i++) {
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, i, buffers[i]);
            }
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        }
    }

    private boolean renderScene(Object owner, Matrix4fc view, Matrix4fc projection)
            throws ReflectiveOperationException {
        // Made on an owner's first render and reused until release; it is created even if this
        // pass then returns false.
        Scene scene = scenes.get(owner);
        if (scene == null) {
            scene = new Scene();
            scenes.put(owner, scene);
        }
        ViewPose pose = ViewSceneRenderer.capturePose();
        RenderTarget target = ViewSceneRenderer.captureTarget();
        // With no pose or target there is nothing to draw into, so the caller sees false.
        if (pose == null || target == null) {
            return false;
        }
        // Voxy gets the caller's projection as the vanilla one plus its own with near 8 and far
        // 65536 at the capture target's aspect ratio, the same range ViewLodLayer uses.
        scene.vanillaProjection.invoke(scene.viewport, projection);
        scene.projection.invoke(scene.viewport, new Matrix4f().perspective(
                (float) Math.toRadians(pose.fov()),
                (float) target.width / target.height,
                8.0F,
                65536.0F
        ));
        scene.modelView.invoke(scene.viewport, view);
        scene.camera.invoke(scene.viewport, pose.position().x, pose.position().y, pose.position().z);
        scene.size.invoke(scene.viewport, target.width, target.height);
        scene.update.invoke(scene.viewport);
        // Adds one to frameId on every pass for this viewport.
        scene.frame.setInt(scene.viewport, scene.frame.getInt(scene.viewport) + 1);
        scene.clearDepth.invoke(scene.boundingDepth, 0);

        // Keep Voxy's own timing statistics untouched by this extra pass
        Object[][] prev = new Object[samplers.size()][timerFields.size()];
        for (int i = 0; i < samplers.size(); i++) {
            for (int j = 0; j < timerFields.size(); j++) {
                prev[i][j] = timerFields.get(j).get(samplers.get(i));
            }
            // Each sampler is marked not running before the main timer starts; all saved fields
            // are written back in finally, even if the pipeline throws.
            timerRunning.setBoolean(samplers.get(i), false);
        }
        try {
            startTimer.invoke(mainTimer);
            scene.prepare.invoke(scene.pipeline, scene.viewport);
            // Draws straight into the capture target's framebuffer at its full size.
            scene.render.invoke(scene.pipeline, scene.viewport, target.frameBufferId, target.width, target.height);
        } finally {
            for (int i = 0; i < samplers.size(); i++) {
                for (int j = 0; j < timerFields.size(); j++) {
                    timerFields.get(j).set(samplers.get(i), prev[i][j]);
                }
            }
        }
        return true;
    }

    /**
     * Does nothing for an owner with no scene; reflective failures are rethrown unchecked so close
     * need not handle them.
     */
    void release(Object owner) {
        Scene scene = scenes.remove(owner);
        if (scene == null) {
            return;
        }
        try {
            scene.deleteViewport.invoke(scene.viewport);
            scene.freePipeline.invoke(scene.pipeline);
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Unable to release camera Voxy buffers", err);
        }
    }

    @Override
    public void close() {
        // Iterates a copy because release removes entries from scenes.
        for (Object owner : List.copyOf(scenes.keySet())) {
            release(owner);
        }
    }

    /**
     * Walks from the runtime class up through each superclass, so private fields declared by a
     * parent are found; throws only when no class declares the name.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * getMethods lists only public methods, inherited ones included, so a non-public method is
     * never matched.
     */
    private static Method method(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * One owner's pipeline, section renderer and viewport, with every method looked up once so
     * each pass only invokes them.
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
            // Each pipeline gets a supplier that always returns false and shares the system's node
            // manager, cleaner and traversal with every other scene.
            pipeline = pipelineConstructor.newInstance(nodes, cleaner, traversal, (BooleanSupplier) () -> false);
            method(pipeline.getClass(), "setupExtraModelBakeryData", 1).invoke(pipeline, model);
            // The section renderer is built for this pipeline from the model store and geometry
            // data and set on it before the viewport is created.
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
            // Fetched once, since renderScene clears it with 0 before every pass.
            boundingDepth = type.getField("depthBoundingBuffer").get(viewport);
            clearDepth = method(boundingDepth.getClass(), "clear", 1);
            prepare = method(pipeline.getClass(), "preSetup", 1);
            render = method(pipeline.getClass(), "runPipeline", 4);
            freePipeline = method(pipeline.getClass(), "free", 0);
        }
    }
}
