/*
 * Draws a fluid fill inside a baked item model: each render call first draws the model's shell
 * through Create's partial renderer, then draws a banded fluid mesh for the configured bounds on
 * the translucent block sheet. An Entry for each owner and display context caches the shell, the
 * UV frames of quads that use the fluid texture, and the current mesh. First-person entries are
 * kept apart and dropped when the player changes. The palette overload runs a motion simulation
 * and may rebuild a dynamic mesh within a per-frame budget that beginFrame resets; the gradient
 * overload only tilts the surface.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.DensityColorPalette;
import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.geometry.BandedFluidMesh;
import com.solraro.gadgetsandgizmos.lib.geometry.ClipBounds;
import com.simibubi.create.foundation.item.render.PartialItemModelRenderer;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a fluid fill inside baked item models, for held and other display contexts.
 *
 * @param <K> item/variant owner key
 */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ItemFluidPreview<K> {
    /**
     * Empty gradient handed to every shell model that Entry builds.
     */
    private static final WeightedColorGradient EMPTY = new WeightedColorGradient(List.of());
    // Budget of dynamic mesh rebuilds per frame, reset at the start of each frame
    private static int meshUpdates = 8;
    /**
     * Sprite name that picks which model quads define the fluid's UV frames; it is also passed to
     * the shell.
     */
    private final ResourceLocation texture;
    /**
     * Fluid volume in model space; both render paths shift it by -0.5 on every axis before use.
     */
    private final AABB bounds;
    /**
     * Fraction of the bounds that is filled, kept within 0..1; zero means only the shell is drawn.
     */
    private final float fill;
    /**
     * Weak keys let entries for unreachable owners be collected; each owner gets one Entry per
     * display context.
     */
    private final Map<K, Map<ItemDisplayContext, Entry>> entries = new WeakHashMap<>();
    /**
     * First-person entries, shared by all owners and tied to heldOwner.
     */
    private final Map<ItemDisplayContext, Entry> heldEntries = new EnumMap<>(ItemDisplayContext.class);
    private WeakReference<Object> heldOwner = new WeakReference<>(null);

    public ItemFluidPreview(ResourceLocation texture, AABB bounds, float fill) {
        // isFinite is needed because NaN fails both comparisons, so NaN < 0 and NaN > 1 are false
        // and NaN would otherwise be accepted.
        if (
            !Float.isFinite(fill)
                              || fill < 0f
                              || fill > 1f)
            throw new IllegalArgumentException("Fluid fill must be between zero and one");
        this.texture = texture;
        this.bounds = bounds;
        this.fill = fill;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFrame(RenderFrameEvent.Pre evt) {
        // Highest priority so the budget is restored before other frame handlers run.
        meshUpdates = 8;
    }

    public void render(K owner, ItemDisplayContext ctx, BakedModel model, DensityColorPalette palette, boolean emissive, double time, PoseStack pose, MultiBufferSource buffers, PartialItemModelRenderer renderer, int light, int overlay) {
        // A non-finite time would poison the stored mesh and color timestamps, so it is replaced
        // with zero.
        if (!Double.isFinite(time)) time = 0d;
        var entry = entry(owner, ctx, model);
        // The shell is drawn before the empty checks, so it shows even when there is nothing to
        // fill.
        renderer.render(entry.shell, light);
        if (palette.layers().isEmpty() || fill == 0) return;

        // modelView joins the global model-view matrix with the current pose; clip adds the
        // projection for the visibility test.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose()), clip = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(modelView);
        // Bounds are shifted by -0.5 to match the pose translation used when drawing; an
        // off-screen fluid returns before the motion update, so its simulation does not advance.
        if (!ClipBounds.intersects(clip, bounds.minX - .5d, bounds.minY - .5d, bounds.minZ - .5d, bounds.maxX - .5d, bounds.maxY - .5d, bounds.maxZ - .5d))
            return;

        Minecraft mc = Minecraft.getInstance();
        boolean gui = ctx == ItemDisplayContext.GUI;
        Camera camera = mc.gameRenderer.getMainCamera();
        // Without a level, an identity rotation and the origin stand in for the camera.
        var input = FluidMotionInput.capture(
            modelView,
            mc.level == null ? new Quaternionf() : camera.rotation(),
            mc.level == null ? Vec3.ZERO : camera.getPosition(),
            gui,
            time
        );
        var frame = entry.dynamics.update(input);
        float rest = entry.dynamics.restProgress();

        // A new palette resets the colors, drops the dye field and dynamic mesh, rebuilds the
        // static banded mesh and stamps both timestamps.
        boolean changed = !palette.equals(entry.palette);
        Vector3f up = frame.up().normalize();
        if (changed) {
            entry.palette = palette;
            entry.colors = palette.gradient();
            entry.dyeField = null;
            entry.dynamicMesh = null;
            entry.up.set(up);
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, entry.colors);
            entry.colorTime = entry.meshTime = time;
        }

        // Moving means mixing or combined wave amplitude above 0.002; waveX 0.001 with waveZ
        // -0.0015 gives 0.0025, which counts.
        boolean moving = frame.mixing() > .002f || Math.abs(frame.waveX()) + Math.abs(frame.waveZ()) > .002f;
        // Once a dynamic mesh exists, the entry stays active until rest progress reaches 1, even
        // after motion falls below the threshold.
        boolean active = rest < 1f && (moving || entry.dynamicMesh != null);
        // The dynamic mesh is rebuilt when none exists or a second has passed since the last color
        // update, and only while budget remains; over budget, the old mesh is drawn, or the static
        // mesh if none exists.
        if (active && (entry.dynamicMesh == null || time - entry.colorTime >= 1d) && meshUpdates > 0) {
            meshUpdates--;
            if (entry.dyeField == null) entry.dyeField = new DensityFluidField(bounds, fill, palette);
            entry.dyeField.update(frame, time);
            // Geometry is rebuilt when missing or when up moved more than 1e-6 in squared distance
            // (about 0.001); otherwise only colors are refreshed.
            if (entry.dynamicMesh == null || entry.up.distanceSquared(up) > 1.0e-6f) {
                List<BandedFluidMesh.Face> surface = BandedFluidMesh.build(bounds, up, fill, entry.colors);
                entry.dynamicMesh = FluidPreviewMesh.build(surface, entry.faces, bounds, palette, entry.dyeField, entry.dynamicMesh);
                entry.up.set(up);
                entry.meshTime = time;
            } else {
                entry.dynamicMesh.refreshColors();
            }
            entry.colorTime = time;
        }
        // While the static banded mesh is drawn, it is rebuilt on leaving dynamic mode or when up
        // has tilted, and the dynamic state is released.
        if ((!active || entry.dynamicMesh == null) && (entry.dynamicMesh != null || entry.up.distanceSquared(up) > 1.0e-6f)) {
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, entry.colors);
            entry.up.set(up);
            entry.dynamicMesh = null;
            entry.dyeField = null;
        }

        VertexConsumer vertices = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        pose.pushPose();
        try {
            // Same half-unit shift as the clip test, so mesh coordinates in 0..1 end up centred on
            // the item.
            pose.translate(-.5f, -.5f, -.5f);
            if (active && entry.dynamicMesh != null) {
                // The two blend factors are the seconds since the last geometry and color updates,
                // clamped to 0..1.
                entry.dynamicMesh.draw(
                    pose.last(),
                    vertices,
                    frame,
                    (float) Math.clamp(time - entry.meshTime, 0d, 1d),
                    (float) Math.clamp(time - entry.colorTime, 0d, 1d),
                    rest,
                    emissive,
                    light,
                    overlay
                );
            } else {
                for (var face : entry.mesh) {
                    // Faces with no matching textured quad in the model are skipped.
                    FaceUv uv = entry.faces.get(face.textureFace());
                    if (uv != null) draw(pose.last(), vertices, face, uv, emissive, light, overlay);
                }
            }
        } finally {
            // Popped in finally so the pose stack stays balanced if drawing throws.
            pose.popPose();
        }
    }

    /**
     * Gradient-only path: no clip test, no budget and no dye simulation; up is smoothed by the
     * entry's FluidSurfaceMotion.
     */
    public void render(K owner, ItemDisplayContext ctx, BakedModel model, WeightedColorGradient colors, boolean emissive, double time, PoseStack pose, MultiBufferSource buffers, PartialItemModelRenderer renderer, int light, int overlay) {
        var entry = entry(owner, ctx, model);
        renderer.render(entry.shell, light);
        if (colors.colors().isEmpty() || fill == 0) return;
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        Vector3f up = entry.motion.update(FluidSurfaceMotion.localUp(modelView, viewUp(ctx)), time);
        // A tighter tilt threshold than the palette path: 1e-8 squared, about 1e-4 in length.
        if (!colors.equals(entry.colors) || entry.up.distanceSquared(up) > 1.0e-8f) {
            entry.colors = colors;
            entry.up.set(up);
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, colors);
        }
        VertexConsumer vertices = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        pose.pushPose();
        try {
            pose.translate(-.5f, -.5f, -.5f);
            for (var face : entry.mesh) {
                FaceUv uv = entry.faces.get(face.textureFace());
                if (uv != null) draw(pose.last(), vertices, face, uv, emissive, light, overlay);
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * GUI uses -Y as up; other contexts rotate world up into view space by the inverse of the
     * camera rotation, or keep +Y with no level.
     */
    private static Vector3f viewUp(ItemDisplayContext ctx) {
        if (ctx == ItemDisplayContext.GUI) return new Vector3f(0, -1, 0);
        Vector3f up = new Vector3f(0, 1, 0);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) new Quaternionf(mc.gameRenderer.getMainCamera().rotation()).conjugate().transform(up);
        return up;
    }

    private Entry entry(K owner, ItemDisplayContext ctx, BakedModel model) { return entry(owner, ctx, model, Minecraft.getInstance().player); }
    /**
     * Compares the player by reference; a different player clears every first-person entry. An
     * entry is also replaced when the model instance differs, so a new bake rebuilds shell and UV
     * frames.
     */
    Entry entry(K owner, ItemDisplayContext ctx, BakedModel model, Object player) {
        Map<ItemDisplayContext, Entry> contexts;
        if (ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            if (heldOwner.get() != player) {
                heldEntries.clear();
                heldOwner = new WeakReference<>(player);
            }
            contexts = heldEntries;
        } else {
            contexts = entries.computeIfAbsent(owner, ignored -> new EnumMap<>(ItemDisplayContext.class));
        }
        Entry entry = contexts.get(ctx);
        if (entry == null || entry.model != model) {
            entry = new Entry(model);
            contexts.put(ctx, entry);
        }
        return entry;
    }

    /**
     * Emissive faces use full-bright light. Quads are emitted as they are; other polygons are
     * fan-triangulated, with each triangle sent as a quad whose last vertex is repeated, so a
     * pentagon gives three quads, or twelve vertices.
     */
    static void draw(PoseStack.Pose pose, VertexConsumer vertices, BandedFluidMesh.Face face, FaceUv uv, boolean emissive, int light, int overlay) {
        if (emissive) light = LightTexture.FULL_BRIGHT;
        List<Vec3> points = face.vertices();
        if (points.size() == 4) for (Vec3 point : points) vertex(pose, vertices, face, uv, point, light, overlay);
        else for (int i = 1; i < points.size() - 1; i++) {
            // Fan triangulation, emitted as degenerate quads
            vertex(pose, vertices, face, uv, points.getFirst(), light, overlay);
            vertex(pose, vertices, face, uv, points.get(i), light, overlay);
            vertex(pose, vertices, face, uv, points.get(i + 1), light, overlay);
            vertex(pose, vertices, face, uv, points.get(i + 1), light, overlay);
        }
    }

    /**
     * Projects the point onto the two quad edges to get a and b, then interpolates UV; a point at
     * origin plus half of edgeA gives a = 0.5, b = 0. The alpha is forced opaque.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, BandedFluidMesh.Face face, FaceUv uv, Vec3 point, int light, int overlay) {
        Vec3 delta = point.subtract(uv.origin);
        float a = (float) (delta.dot(uv.edgeA) / uv.edgeA.lengthSqr()), b = (float) (delta.dot(uv.edgeB) / uv.edgeB.lengthSqr());
        vertices.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
            .setColor(0xff000000 | face.color())
            .setUv(uv.u + a * uv.duA + b * uv.duB, uv.v + a * uv.dvA + b * uv.dvB)
            .setLight(light)
            .setOverlay(overlay)
            .setNormal(pose, (float) face.normal().x, (float) face.normal().y, (float) face.normal().z);
    }

    /**
     * Per-owner, per-context cache bound to one model instance.
     */
    final class Entry {
        private final BakedModel model, shell;
        private final FluidSurfaceMotion motion = new FluidSurfaceMotion();
        private final DensityFluidMotion dynamics = new DensityFluidMotion();
        private final Map<Direction, FaceUv> faces = new EnumMap<>(Direction.class);
        private final Vector3f up = new Vector3f();
        private WeightedColorGradient colors;
        private DensityColorPalette palette;
        private FluidPreviewMesh dynamicMesh;
        private DensityFluidField dyeField;
        private double meshTime, colorTime;
        private List<BandedFluidMesh.Face> mesh = List.of();

        private Entry(BakedModel model) {
            this.model = model;
            // Shell spans the Y range of the bounds and carries the empty gradient.
            shell = new GradientBakedModel(model, texture, net.minecraft.core.Direction.Axis.Y, (float) bounds.minY, (float) bounds.maxY, EMPTY);
            // Index -1 stands for the null direction (unculled quads); the rest walk every
            // Direction.
            for (int side = -1; side < Direction.values().length; side++) {
                Direction dir = side < 0 ? null : Direction.values()[side];
                // Fixed seed keeps the quad choice the same on every build; putIfAbsent keeps the
                // first matching quad for each facing.
                for (BakedQuad quad : model.getQuads(null, dir, RandomSource.create(42L), ModelData.EMPTY, null))
                    if (texture.equals(quad.getSprite().contents().name())) faces.putIfAbsent(quad.getDirection(), FaceUv.of(quad));
            }
        }
    }

    /**
     * UV frame of a quad: vertex 0 as origin, edges to vertices 1 and 3, with the UV at the origin
     * and the UV change along each edge.
     */
    record FaceUv(Vec3 origin, Vec3 edgeA, Vec3 edgeB, float u, float v, float duA, float dvA, float duB, float dvB) {
        static FaceUv of(BakedQuad quad) {
            int[] data = quad.getVertices();
            // Four vertices per quad, so stride is ints per vertex; position is read from ints 0–2
            // and UV from ints 4 and 5 of each vertex.
            int stride = data.length / 4;
            Vec3 origin = point(data, 0), a = point(data, stride), b = point(data, stride * 3);
            float u = Float.intBitsToFloat(data[4]), v = Float.intBitsToFloat(data[5]);
            return new FaceUv(origin, a.subtract(origin), b.subtract(origin), u, v, Float.intBitsToFloat(data[stride + 4]) - u, Float.intBitsToFloat(data[stride + 5]) - v, Float.intBitsToFloat(data[stride * 3 + 4]) - u, Float.intBitsToFloat(data[stride * 3 + 5]) - v);
        }

        /**
         * Reads three consecutive ints as float bits.
         */
        private static Vec3 point(int[] data, int offset) { return new Vec3(Float.intBitsToFloat(data[offset]), Float.intBitsToFloat(data[offset + 1]), Float.intBitsToFloat(data[offset + 2])); }
    }
}
