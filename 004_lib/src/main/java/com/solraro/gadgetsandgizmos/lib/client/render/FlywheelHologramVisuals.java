/*
 * Shows block-entity visuals as a hologram through Flywheel. Each draw is bracketed by beginFrame,
 * then request for every block entity to show, then endFrame, which publishes an immutable
 * snapshot of the requests into the shared Scene effect. Scene's volatile fields are the only
 * hand-off between the caller and Flywheel's plans. On each frame, SceneVisual reconciles its
 * per-entity Child visuals with that snapshot and builds missing ones through a HologramEmbedding,
 * which swaps every model for a translucent unlit copy and records the instances it creates. It
 * then places each child under the projection matrix and tints its instances, also freezing them
 * when not animated; close retires the effect.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.simibubi.create.content.contraptions.actors.ActorInstance;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;
import com.simibubi.create.content.processing.burner.ScrollInstance;
import com.simibubi.create.content.processing.burner.ScrollTransformedInstance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.task.Plan;
import dev.engine_room.flywheel.api.task.TaskExecutor;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.task.SimplePlan;
import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;
import org.slf4j.LoggerFactory;

public final class FlywheelHologramVisuals implements AutoCloseable {

    // Runs child plans synchronously on the calling thread.
    private static final TaskExecutor DIRECT = new TaskExecutor() {
        @Override
        public int threadCount() {
            // Reports one thread, matching execute, which runs each task inline before returning.
            return 1;
        }

        @Override
        public void execute(final Runnable task) {
            task.run();
        }
    };

    /**
     * Registered with Flywheel on the first accepted request; request, endFrame and close reach
     * the visual only through its fields.
     */
    private final Scene effect;
    /**
     * Keyed by identity, so distinct block entities stay distinct even if they compare equal; the
     * state stored here is later compared by reference to decide whether a child must be rebuilt.
     */
    private final Map<BlockEntity, BlockState> requested = new IdentityHashMap<>();
    /**
     * Makes queueAdd happen at most once, and only on the first accepted request, so a hologram
     * that never shows anything never registers an effect.
     */
    private boolean registered;

    public FlywheelHologramVisuals(final ClientLevel level, final Function<Float, HologramProjectionFrame> frame) {
        // Defaults to animated, so children keep ticking and updating every frame.
        this(level, frame, true);
    }

    public FlywheelHologramVisuals(final ClientLevel level, final Function<Float, HologramProjectionFrame> frame, final boolean animated) {
        this.effect = new Scene(level, frame, animated);
    }

    public void beginFrame() {
        // Must run before the frame's request calls; without the clear, entities from earlier
        // frames would stay in the next snapshot.
        this.requested.clear();
    }

    /**
     * Returns false without recording anything when the level cannot be visualized, the entity
     * earlier failed to build a visual, or Flywheel cannot visualize it, so false means this
     * hologram will not draw that entity.
     */
    public boolean request(final BlockEntity entity, final BlockState state) {
        if (!VisualizationManager.supportsVisualization(this.effect.level) || this.effect.failed.contains(entity)
                || !VisualizationHelper.canVisualize(entity)) {
            return false;
        }

        if (!this.registered) {
            VisualizationHelper.queueAdd(this.effect);
            this.registered = true;
        }

        // A second request for the same entity in one frame overwrites the first; the last state
        // wins.
        this.requested.put(entity, state);
        return true;
    }

    public void endFrame() {
        // A new snapshot is published only when the contents differ, so the visual keeps reading
        // the same map when nothing changed. Map.copyOf makes an immutable copy that the render
        // side can read while requested is cleared and refilled; it rejects null values, so state
        // must be non-null.
        if (!this.requested.equals(this.effect.desired)) {
            this.effect.desired = Map.copyOf(this.requested);
        }
        // renderFrame drops every child once more than five seconds pass without an endFrame.
        this.effect.lastVisible = System.nanoTime();
    }

    @Override
    public void close() {
        // closed and an empty desired both make the next renderFrame close every child;
        // queueRemove is needed only if queueAdd ever ran.
        this.effect.closed = true;
        this.effect.desired = Map.of();
        if (this.registered) {
            VisualizationHelper.queueRemove(this.effect);
        }
        this.requested.clear();
    }

    /**
     * Copies a model, keeping each mesh's geometry but giving it a material with light, overlay,
     * cardinal shading, ambient occlusion and fog off, translucent blending, and colour and depth
     * writes. The bounding sphere is forwarded, so culling matches the source model.
     * SceneVisual.materials caches one copy per source model.
     */
    static Model hologramModel(final Model model) {
        final List<Model.ConfiguredMesh> meshes = model.meshes().stream()
                .map(mesh -> new Model.ConfiguredMesh(
                        SimpleMaterial.builderOf(mesh.material())
                                .useLight(false)
                                .useOverlay(false)
                                .cardinalLightingMode(CardinalLightingMode.OFF)
                                .ambientOcclusion(false)
                                .fog(FogShaders.NONE)
                                .transparency(Transparency.TRANSLUCENT)
                                .writeMask(WriteMask.COLOR_DEPTH)
                                .build(),
                        mesh.mesh()))
                .toList();

        return new Model() {
            @Override
            public List<ConfiguredMesh> meshes() {
                return meshes;
            }

            @Override
            public Vector4fc boundingSphere() {
                return model.boundingSphere();
            }
        };
    }

    // Tints instances in the hologram colour at full brightness; the byte fields hold the signed form of 90, 210, 255, 190.
    static void hologramLighting(final Instance instance) {
        // Non-coloured instances and ones already in the hologram colour and light are skipped, so
        // setChanged is called only when something is written.
        if (!(instance instanceof ColoredLitInstance colored)
                || colored.red == 90 && colored.green == -46 && colored.blue == -1
                && colored.alpha == -66 && colored.light == 0xF000F0) {
            return;
        }

        // Runs after the child's update and frame plan, so it overrides whatever colour or light
        // they set.
        colored.color(90, 210, 255, 190).light(0xF000F0);
        colored.setChanged();
    }

    /**
     * Zeroes the animation speeds of rotating, scrolling and actor instances, so a non-animated
     * hologram holds one fixed pose; other instance types are left alone. Each type is tested
     * separately, and setChanged is issued once, only if some speed was nonzero.
     */
    static void freeze(final Instance instance) {
        boolean changed = false;
        if (instance instanceof RotatingInstance rotating && rotating.rotationalSpeed != 0.0F) {
            rotating.rotationalSpeed = 0.0F;
            changed = true;
        }
        if (instance instanceof ScrollInstance scroll && (scroll.speedU != 0.0F || scroll.speedV != 0.0F)) {
            scroll.speedV = 0.0F;
            scroll.speedU = 0.0F;
            changed = true;
        }
        if (instance instanceof ScrollTransformedInstance scroll && (scroll.speedU != 0.0F || scroll.speedV != 0.0F)) {
            scroll.speedV = 0.0F;
            scroll.speedU = 0.0F;
            changed = true;
        }
        if (instance instanceof ActorInstance actor && actor.speed != 0.0F) {
            actor.speed = 0.0F;
            changed = true;
        }
        if (changed) {
            instance.setChanged();
        }
    }

    /**
     * Flywheel effect shared by the caller and the visual. level, frame and animated are fixed.
     * desired, lastVisible and closed are volatile because endFrame and close write them while
     * SceneVisual reads them in its plans. failed is concurrent for the same reason, and once an
     * entity is in it, request rejects that entity for the life of this object.
     */
    private static final class Scene implements Effect {
        private final ClientLevel level;
        private final Function<Float, HologramProjectionFrame> frame;
        private final boolean animated;
        private final Set<BlockEntity> failed = ConcurrentHashMap.newKeySet();
        private volatile Map<BlockEntity, BlockState> desired = Map.of();
        private volatile long lastVisible;
        private volatile boolean closed;

        private Scene(final ClientLevel level, final Function<Float, HologramProjectionFrame> frame, final boolean animated) {
            this.level = level;
            this.frame = frame;
            this.animated = animated;
        }

        @Override
        public LevelAccessor level() {
            return this.level;
        }

        @Override
        public EffectVisual<?> visualize(final VisualizationContext ctx, final float partialTick) {
            // Flywheel calls this after queueAdd; each call gets a new SceneVisual with its own
            // children and model cache.
            return new SceneVisual(this, ctx);
        }
    }

    /**
     * Holds one Child per displayed block entity and drives them from Flywheel's frame and tick
     * plans; children and materials are touched only from those plans and from delete.
     */
    private static final class SceneVisual implements EffectVisual<Scene>, DynamicVisual, TickableVisual {
        private final Scene scene;
        private final VisualizationContext ctx;
        private final Map<BlockEntity, Child> children = new IdentityHashMap<>();
        /**
         * One hologram copy per source model, by identity, so every child asking for the same
         * model gets the same copy and Flywheel can hand back a shared instancer.
         */
        private final Map<Model, Model> materials = new IdentityHashMap<>();

        private SceneVisual(final Scene scene, final VisualizationContext ctx) {
            this.scene = scene;
            this.ctx = ctx;
        }

        @Override
        public Plan<DynamicVisual.Context> planFrame() {
            return SimplePlan.of(context -> this.frame(context));
        }

        @Override
        public Plan<TickableVisual.Context> planTick() {
            return SimplePlan.of(context -> {
                // Non-animated holograms never run child tick plans, so ticking visuals keep the
                // pose from their first frame.
                if (!this.scene.animated) {
                    return;
                }
                // Every child's tick plan runs inline on this thread inside one scope, which is
                // closed even if a plan throws.
                try (HologramRenderScope scope = HologramRenderScope.enter()) {
                    this.children.values().forEach(child -> {
                        if (child.tickPlan != null) {
                            child.tickPlan.execute(DIRECT, context);
                        }
                    });
                }
            });
        }

        private void frame(final DynamicVisual.Context frame) {
            // The scope is closed even when rendering throws.
            try (HologramRenderScope scope = HologramRenderScope.enter()) {
                this.renderFrame(frame);
            }
        }

        /**
         * Works in three passes: close stale children, fetch the projection, then for each desired
         * entity build the child if needed, move its embedding, update its visual and restyle its
         * instances.
         */
        private void renderFrame(final DynamicVisual.Context frame) {
            // Drop everything once the hologram is closed or has not been drawn for five seconds.
            final Map<BlockEntity, BlockState> desired = !this.scene.closed
                    && System.nanoTime() - this.scene.lastVisible <= 5_000_000_000L
                    ? this.scene.desired
                    : Map.of();
            // A child is kept only while the snapshot maps its entity to the very same state
            // object and the entity is not removed. If the state object changes from A to B,
            // desired.get returns B, which is not A, so the child is closed here and rebuilt below
            // with B.
            this.children.entrySet().removeIf(entry -> {
                if (desired.get(entry.getKey()) == entry.getValue().state && !entry.getKey().isRemoved()) {
                    return false;
                }
                entry.getValue().close();
                return true;
            });

            // With nothing desired no projection is fetched; all children were already closed
            // above.
            if (desired.isEmpty()) {
                return;
            }

            final HologramProjectionFrame projection = this.scene.frame.apply(frame.partialTick());
            // A null projection skips this frame's placement but keeps the existing children.
            if (projection == null) {
                return;
            }

            desired.forEach((entity, state) -> {
                // Removed entities are not built here, and failed ones are never retried.
                if (entity.isRemoved() || this.scene.failed.contains(entity)) {
                    return;
                }

                Child child = this.children.get(entity);
                if (child == null) {
                    // The embedding is created before the visualizer lookup, so every exit below
                    // has to delete it.
                    final VisualEmbedding embedding = this.ctx.createEmbedding(entity.getBlockPos());
                    // Identity set that collects every instance the child's visual creates through
                    // HologramEmbedding; those instances are later tinted and frozen, or deleted
                    // on failure.
                    final Set<Instance> owned = Collections.newSetFromMap(new IdentityHashMap<>());
                    try {
                        final BlockEntityVisualizer<BlockEntity> visualizer = VisualizationHelper.getVisualizer(entity);
                        // A missing visualizer deletes the embedding but does not mark the entity
                        // failed, so it is tried again on the next frame.
                        if (visualizer == null) {
                            embedding.delete();
                            return;
                        }

                        // The visual is handed a HologramEmbedding rather than the raw one, so all
                        // its instancers use hologram materials and all its instances land in
                        // owned.
                        final BlockEntityVisual<BlockEntity> visual = visualizer.createVisual(
                                new HologramEmbedding(embedding, this.materials, owned), entity, frame.partialTick());
                        // A null visual counts as failure: any instances it made are deleted and
                        // the entity is never retried.
                        if (visual == null) {
                            owned.forEach(Instance::delete);
                            embedding.delete();
                            this.scene.failed.add(entity);
                            return;
                        }

                        child = new Child(state, visual, embedding, owned);
                        this.children.put(entity, child);
                    } catch (final RuntimeException err) {
                        owned.forEach(Instance::delete);
                        embedding.delete();
                        this.scene.failed.add(entity);
                        LoggerFactory.getLogger(FlywheelHologramVisuals.class)
                                .warn("Unable to create hologram visual for {}", state, err);
                        return;
                    }
                }

                // Game time changes once per tick, so the sub-level lookup runs at most once per
                // tick per child; lastTick starts at Long.MIN_VALUE, so the first frame always
                // counts as a new tick.
                final long tick = this.scene.level.getGameTime();
                final boolean newTick = child.lastTick != tick;
                if (newTick) {
                    child.source = SableLevelApi.containing(entity);
                }

                // Takes the block's world frame at its centre, using the cached sub-level at this
                // partial tick; the projection maps it to a pose relative to the render origin.
                final SubLevelClientRenderApi.WorldFrame source = SubLevelClientRenderApi.worldFrame(
                        entity.getLevel(), entity.getBlockPos().getCenter(), child.source, frame.partialTick());
                final Matrix4f pose = projection.blockTransform(this.ctx.renderOrigin(), source);
                // Transforms are pushed only when the pose changes, with the normal matrix derived
                // from that same pose.
                if (child.pose == null || !child.pose.equals(pose)) {
                    child.embedding.transforms(pose, pose.normal(new Matrix3f()));
                    child.pose = pose;
                }

                // Plain rotating visuals only need an update on a new tick or a speed change.
                final float speed = entity instanceof KineticBlockEntity kinetic ? kinetic.getSpeed() : 0.0F;
                // In animated mode every visual updates each frame except one whose class is
                // exactly SingleAxisRotatingVisual, which updates only on a new tick or a speed
                // change. For example, speed 16 held within a tick skips the update, but a change
                // to 32 triggers one. Non-kinetic entities count as speed 0. In non-animated mode
                // a visual updates only once, on its first frame.
                if (this.scene.animated && (child.visual.getClass() != SingleAxisRotatingVisual.class || newTick || speed != child.speed)
                        || !this.scene.animated && !child.initialized) {
                    child.visual.update(frame.partialTick());
                }

                // Stored after the check, so the next frame compares against this one.
                child.lastTick = tick;
                child.speed = speed;

                // Non-animated children run their frame plan and restyle their instances only on
                // the first frame, then stay frozen. Animated children repeat this every frame, so
                // instances created or reset in the meantime still get the hologram look.
                if (this.scene.animated || !child.initialized) {
                    if (child.framePlan != null) {
                        child.framePlan.execute(DIRECT, frame);
                    }

                    child.owned.forEach(instance -> {
                        hologramLighting(instance);
                        if (!this.scene.animated) {
                            freeze(instance);
                        }
                    });
                    child.initialized = true;
                }
            });
        }

        @Override
        public void update(final float partialTick) {
        }

        @Override
        public void delete() {
            this.children.values().forEach(Child::close);
            this.children.clear();
            this.materials.clear();
        }
    }

    /**
     * Per-entity visual state: the state it was built for, its visual and embedding, the instances
     * it created, and plans obtained once. It also caches the sub-level, the last tick, speed and
     * pose, and whether first-frame setup ran.
     */
    private static final class Child {
        private final BlockState state;
        private final BlockEntityVisual<?> visual;
        private final VisualEmbedding embedding;
        private final Set<Instance> owned;
        private final Plan<DynamicVisual.Context> framePlan;
        private final Plan<TickableVisual.Context> tickPlan;
        private SubLevel source;
        private long lastTick = Long.MIN_VALUE;
        private float speed;
        private Matrix4f pose;
        private boolean initialized;

        private Child(final BlockState state, final BlockEntityVisual<?> visual, final VisualEmbedding embedding,
                final Set<Instance> owned) {
            this.state = state;
            this.visual = visual;
            this.embedding = embedding;
            this.owned = owned;
            // Plans are taken once and the same plan objects run every frame and tick; visuals
            // that are neither dynamic nor tickable get null and are skipped.
            this.framePlan = visual instanceof DynamicVisual dynamic ? dynamic.planFrame() : null;
            this.tickPlan = visual instanceof TickableVisual tickable ? tickable.planTick() : null;
        }

        private void close() {
            // The visual is deleted before the embedding it draws into.
            this.visual.delete();
            this.embedding.delete();
            this.owned.clear();
        }
    }

    // Swaps every model for its hologram material and records the instances it creates.
    private static final class HologramEmbedding implements VisualEmbedding {
        private final VisualEmbedding delegate;
        private final Map<Model, Model> materials;
        private final Set<Instance> owned;

        private HologramEmbedding(final VisualEmbedding delegate, final Map<Model, Model> materials, final Set<Instance> owned) {
            this.delegate = delegate;
            this.materials = materials;
            this.owned = owned;
        }

        @Override
        public InstancerProvider instancerProvider() {
            return new InstancerProvider() {
                @Override
                public <I extends Instance> Instancer<I> instancer(final InstanceType<I> type, final Model model, final int bias) {
                    // Asks the delegate for an instancer on the hologram copy of the model,
                    // creating and caching that copy on first use. The instancer is wrapped so
                    // every instance created or stolen through it is added to owned.
                    final Model visualModel = model;
                    final Instancer<I> target = HologramEmbedding.this.delegate.instancerProvider()
                            .instancer(type, HologramEmbedding.this.materials.computeIfAbsent(visualModel, FlywheelHologramVisuals::hologramModel), bias);
                    return new Instancer<>() {
                        @Override
                        public I createInstance() {
                            final I instance = target.createInstance();
                            // Recorded so renderFrame can tint, freeze or, on failure, delete it.
                            HologramEmbedding.this.owned.add(instance);
                            return instance;
                        }

                        @Override
                        public void stealInstance(final I instance) {
                            target.stealInstance(instance);
                            if (instance != null) {
                                HologramEmbedding.this.owned.add(instance);
                            }
                        }
                    };
                }
            };
        }

        @Override
        public Vec3i renderOrigin() {
            return this.delegate.renderOrigin();
        }

        @Override
        public VisualEmbedding createEmbedding(final Vec3i origin) {
            // Nested embeddings share the same model cache and owned set, so their instances are
            // styled and tracked with the parent child.
            return new HologramEmbedding(this.delegate.createEmbedding(origin), this.materials, this.owned);
        }

        @Override
        public void transforms(final Matrix4fc pose, final Matrix3fc normal) {
            this.delegate.transforms(pose, normal);
        }

        @Override
        public void delete() {
            // Deletes only the delegate; Child.close clears owned.
            this.delegate.delete();
        }
    }
}
