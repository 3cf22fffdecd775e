/*
 * Draws an item's shell model and, separately, a fluid inside a fixed box filled to a constant
 * fraction, with a surface that tilts as the item turns. Per-item state lives in Entry objects
 * cached per owner and display context; first-person hands share one set tied to the local player.
 * The palette render drives DensityFluidMotion and, while the fluid is stirred and not yet at
 * rest, a DensityFluidField-colored mesh whose updates are rationed by a per-frame budget.
 * Otherwise, and always in the gradient render, a banded mesh is built from the current up vector.
 * That mesh is textured with UVs taken from the model's own fluid quads.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.DensityColorPalette;
import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;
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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ItemFluidPreview<K> {
    /**
     * Gradient with no colors, given to every shell model.
     */
    private static final WeightedColorGradient EMPTY = new WeightedColorGradient(List.of());
    /**
     * Dynamic mesh updates left this frame, shared by all instances and refilled by beginFrame.
     */
    private static int meshUpdates = 8;

    private final ResourceLocation texture;
    private final AABB bounds;
    private final float fill;
    /**
     * Keys are held weakly by the WeakHashMap, so an owner's entries can be dropped once nothing
     * else references it.
     */
    private final Map<K, Map<ItemDisplayContext, Entry>> entries = new WeakHashMap<>();
    /**
     * First-person entries keyed only by context, valid for the object in heldOwner.
     */
    private final Map<ItemDisplayContext, Entry> heldEntries = new EnumMap<>(ItemDisplayContext.class);
    private WeakReference<Object> heldOwner = new WeakReference<>(null);

    public ItemFluidPreview(ResourceLocation texture, AABB bounds, float fill) {
        // NaN, infinities and values outside 0 to 1 are rejected; 0 is allowed and draws no fluid.
        if (!Float.isFinite(fill) || fill < 0f || fill > 1f) {
            throw new IllegalArgumentException("Fluid fill must be between zero and one");
        }
        this.texture = texture;
        this.bounds = bounds;
        this.fill = fill;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginFrame(RenderFrameEvent.Pre event) {
        meshUpdates = 8;
    }

    public void render(K owner, ItemDisplayContext context, BakedModel model,
                       DensityColorPalette palette, boolean emissive, double time, PoseStack poseStack,
                       MultiBufferSource buffers, PartialItemModelRenderer renderer, int light, int overlay) {
        // A non-finite time falls back to 0 so motion and fade factors stay finite.
        if (!Double.isFinite(time)) time = 0.0;
        Entry entry = entry(owner, context, model);
        // The shell is drawn even when no fluid follows.
        renderer.render(entry.shell, light);
        if (palette.layers().isEmpty() || fill == 0f) return;

        // itemMatrix maps model space to view space; combined with the projection it feeds the
        // clip test.
        Matrix4f itemMatrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        Matrix4f itemProjection = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(itemMatrix);
        // The box is shifted by -0.5 to match the translate applied before drawing. An off-screen
        // box skips motion and mesh work entirely, so its motion is not advanced.
        if (!ClipBounds.intersects(itemProjection,
                bounds.minX - 0.5, bounds.minY - 0.5, bounds.minZ - 0.5,
                bounds.maxX - 0.5, bounds.maxY - 0.5, bounds.maxZ - 0.5)) return;

        Minecraft minecraft = Minecraft.getInstance();
        boolean gui = context == ItemDisplayContext.GUI;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Without a level the camera is not read; an identity rotation and the zero vector are
        // used.
        FluidMotionInput motionInput = FluidMotionInput.capture(itemMatrix,
                minecraft.level == null ? new Quaternionf() : camera.rotation(),
                minecraft.level == null ? Vec3.ZERO : camera.getPosition(), gui, time);
        DensityFluidMotion.Frame motion = entry.dynamics.update(motionInput);
        float restProgress = entry.dynamics.restProgress();
        // A new palette resets all derived state and rebuilds the banded mesh at the current up
        // vector.
        boolean changed = !palette.equals(entry.palette);
        Vector3f up = motion.up().normalize();
        if (changed) {
            entry.palette = palette;
            entry.colors = palette.gradient();
            entry.dyeField = null;
            entry.dynamicMesh = null;
            entry.up.set(up);
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, entry.colors);
            entry.colorTime = time;
            entry.meshTime = time;
        }
        // Stirred means mixing or combined wave amplitude above 0.002. Once a dynamic mesh exists
        // it stays in use until restProgress reaches 1, even after motion drops below that
        // threshold.
        boolean stirred = motion.mixing() > 0.002f || Math.abs(motion.waveX()) + Math.abs(motion.waveZ()) > 0.002f;
        boolean dynamic = restProgress < 1f && (stirred || entry.dynamicMesh != null);
        // Each entry updates at most once per unit of time, and only while the frame budget lasts.
        // If the budget runs out before any dynamic mesh exists, the banded mesh is drawn this
        // frame.
        if (dynamic && (entry.dynamicMesh == null || time - entry.colorTime >= 1.0) && meshUpdates > 0) {
            --meshUpdates;
            if (entry.dyeField == null) entry.dyeField = new DensityFluidField(bounds, fill, palette);
            entry.dyeField.update(motion, time);
            // Geometry is rebuilt, reusing the previous mesh object as input, only when it is
            // missing or up moved by more than about 0.001. Otherwise only the colors are
            // refreshed.
            if (entry.dynamicMesh == null || entry.up.distanceSquared(up) > 1e-6f) {
                List<BandedFluidMesh.Face> horizontal = BandedFluidMesh.build(bounds, up, fill, entry.colors);
                entry.dynamicMesh = FluidPreviewMesh.build(
                        horizontal, entry.faces, bounds, palette, entry.dyeField, entry.dynamicMesh);
                entry.up.set(up);
                entry.meshTime = time;
            } else {
                entry.dynamicMesh.refreshColors();
            }
            entry.colorTime = time;
        }
        // Leaving dynamic mode, or tilting while the banded mesh is drawn, rebuilds the banded
        // mesh and drops the field and dynamic mesh so a later stir starts fresh.
        if ((!dynamic || entry.dynamicMesh == null)
                && (entry.dynamicMesh != null || entry.up.distanceSquared(up) > 1e-6f)) {
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, entry.colors);
            entry.up.set(up);
            entry.dynamicMesh = null;
            entry.dyeField = null;
        }

        VertexConsumer buffer = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        poseStack.pushPose();
        try {
            // Same -0.5 offset the clip test used.
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            if (dynamic && entry.dynamicMesh != null) {
                // The two fade factors are the time since the last geometry rebuild and since the
                // last color update, each clamped to 0 to 1.
                entry.dynamicMesh.draw(poseStack.last(), buffer, motion,
                        (float) Math.clamp(time - entry.meshTime, 0.0, 1.0),
                        (float) Math.clamp(time - entry.colorTime, 0.0, 1.0),
                        restProgress, emissive, light, overlay);
            } else for (BandedFluidMesh.Face face : entry.mesh) {
                // Directions with no fluid quad in the model have no UV mapping and are skipped.
                FaceUv uv = entry.faces.get(face.textureFace());
                if (uv != null) draw(poseStack.last(), buffer, face, uv, emissive, light, overlay);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Follows FluidSurfaceMotion alone and always draws the banded mesh, with no clip test, time
     * check or update budget.
     */
    public void render(K owner, ItemDisplayContext context, BakedModel model,
                       WeightedColorGradient colors, boolean emissive, double time, PoseStack poseStack,
                       MultiBufferSource buffers, PartialItemModelRenderer renderer, int light, int overlay) {
        Entry entry = entry(owner, context, model);
        renderer.render(entry.shell, light);
        if (colors.colors().isEmpty() || fill == 0f) return;

        Matrix4f itemMatrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        Vector3f up = entry.motion.update(FluidSurfaceMotion.localUp(itemMatrix,
                viewUp(context)), time);
        // Rebuilds when the gradient changes or up moves by more than 1e-8 squared, a finer
        // threshold than the palette path.
        if (!colors.equals(entry.colors) || entry.up.distanceSquared(up) > 1e-8f) {
            entry.colors = colors;
            entry.up.set(up);
            entry.mesh = BandedFluidMesh.build(bounds, up, fill, colors);
        }

        VertexConsumer buffer = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        poseStack.pushPose();
        try {
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            for (BandedFluidMesh.Face face : entry.mesh) {
                FaceUv uv = entry.faces.get(face.textureFace());
                if (uv != null) draw(poseStack.last(), buffer, face, uv, emissive, light, overlay);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * View-space up: fixed (0, -1, 0) in the GUI. Otherwise it is world up rotated by the inverse
     * camera rotation, or world up unchanged when no level is loaded.
     */
    private static Vector3f viewUp(ItemDisplayContext context) {
        if (context == ItemDisplayContext.GUI) return new Vector3f(0f, -1f, 0f);
        Vector3f real = new Vector3f(0f, 1f, 0f);
        Minecraft minecraft = Minecraft.getInstance();
        // The rotation is copied because JOML's conjugate changes the quaternion in place, which
        // would alter the camera's own rotation.
        if (minecraft.level != null) new Quaternionf(minecraft.gameRenderer.getMainCamera().rotation())
                .conjugate().transform(real);
        return real;
    }

    private Entry entry(K owner, ItemDisplayContext context, BakedModel model) {
        // The local player is the held owner for first-person contexts.
        return entry(owner, context, model, Minecraft.getInstance().player);
    }

    /**
     * Overload that takes the held owner explicitly.
     */
    Entry entry(K owner, ItemDisplayContext context, BakedModel model, Object heldOwner) {
        Map<ItemDisplayContext, Entry> byContext;
        if (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            // Identity comparison: a different held owner, or one already collected, clears all
            // first-person entries.
            if (this.heldOwner.get() != heldOwner) {
                heldEntries.clear();
                this.heldOwner = new WeakReference<>(heldOwner);
            }
            byContext = heldEntries;
        } else {
            byContext = entries.computeIfAbsent(owner, ignored -> new EnumMap<>(ItemDisplayContext.class));
        }
        Entry entry = byContext.get(context);
        // A different model instance replaces the entry, discarding its motion and mesh state.
        if (entry == null || entry.model != model) {
            entry = new Entry(model);
            byContext.put(context, entry);
        }
        return entry;
    }

    /**
     * State for one owner and context: shell model, UV mappings and current meshes. motion serves
     * the gradient path and dynamics the palette path.
     */
    final class Entry {
        private final BakedModel model;
        private final BakedModel shell;
        private final FluidSurfaceMotion motion = new FluidSurfaceMotion();
        private final DensityFluidMotion dynamics = new DensityFluidMotion();
        private final Map<Direction, FaceUv> faces = new EnumMap<>(Direction.class);
        private final Vector3f up = new Vector3f();
        private WeightedColorGradient colors;
        private DensityColorPalette palette;
        private FluidPreviewMesh dynamicMesh;
        private DensityFluidField dyeField;
        /**
         * Times of the last geometry rebuild and last color update, used for update pacing and
         * fade factors.
         */
        private double meshTime;
        private double colorTime;
        private List<BandedFluidMesh.Face> mesh = List.of();

        private Entry(BakedModel model) {
            this.model = model;
            shell = new GradientBakedModel(model, texture, Direction.Axis.Y,
                    (float) bounds.minY, (float) bounds.maxY, EMPTY);
            // Index -1 scans unculled quads first, then each side; putIfAbsent keeps the first
            // fluid-textured quad found per facing direction.
            for (int index = -1; index < Direction.values().length; ++index) {
                Direction side = index < 0 ? null : Direction.values()[index];
                // A null state and a fixed seed make the chosen quads the same for every entry
                // built from one model.
                for (BakedQuad quad : model.getQuads(null, side, RandomSource.create(42L), ModelData.EMPTY, null)) {
                    if (texture.equals(quad.getSprite().contents().name())) {
                        faces.putIfAbsent(quad.getDirection(), FaceUv.of(quad));
                    }
                }
            }
        }
    }

    static void draw(PoseStack.Pose pose, VertexConsumer buffer, BandedFluidMesh.Face face, FaceUv uv,
                     boolean emissive, int light, int overlay) {
        // Emissive faces ignore the given light and use the constant 0xF000F0.
        if (emissive) light = 0xF000F0;
        List<Vec3> vertices = face.vertices();
        // Four vertices are sent as one quad. Other polygons are fanned from the first vertex,
        // each triangle sent as a quad with its last vertex doubled, so a pentagon gives 3 quads
        // and 12 vertices.
        if (vertices.size() == 4) {
            for (Vec3 point : vertices) vertex(pose, buffer, face, uv, point, light, overlay);
            return;
        }
        for (int index = 1; index < vertices.size() - 1; ++index) {
            vertex(pose, buffer, face, uv, vertices.getFirst(), light, overlay);
            vertex(pose, buffer, face, uv, vertices.get(index), light, overlay);
            vertex(pose, buffer, face, uv, vertices.get(index + 1), light, overlay);
            vertex(pose, buffer, face, uv, vertices.get(index + 1), light, overlay);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, BandedFluidMesh.Face face,
                               FaceUv uv, Vec3 point, int light, int overlay) {
        // Projects the point onto the texture quad's two edges to get a fraction along each. A
        // point at origin plus half of edgeA gets surfaceU 0.5 and atlas u equal to u plus half of
        // duA.
        Vec3 local = point.subtract(uv.origin);
        float surfaceU = (float) (local.dot(uv.edgeA) / uv.edgeA.lengthSqr());
        float surfaceV = (float) (local.dot(uv.edgeB) / uv.edgeB.lengthSqr());
        // Color is the face color forced opaque; the normal goes through the pose.
        buffer.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(0xff000000 | face.color())
                .setUv(uv.u + surfaceU * uv.duA + surfaceV * uv.duB,
                        uv.v + surfaceU * uv.dvA + surfaceV * uv.dvB)
                .setLight(light).setOverlay(overlay)
                .setNormal(pose, (float) face.normal().x, (float) face.normal().y, (float) face.normal().z);
    }

    /**
     * Linear map from a model quad's position to atlas UV: origin at vertex 0, edges toward
     * vertices 1 and 3, with UV deltas along each edge.
     */
    record FaceUv(Vec3 origin, Vec3 edgeA, Vec3 edgeB, float u, float v,
                  float duA, float dvA, float duB, float dvB) {
        static FaceUv of(BakedQuad quad) {
            int[] data = quad.getVertices();
            // Ints per vertex; with eight, vertex 1 starts at 8 and vertex 3 at 24, and offsets 4
            // and 5 within a vertex are read as u and v.
            int stride = data.length / 4;
            Vec3 origin = point(data, 0);
            Vec3 edgeA = point(data, stride).subtract(origin);
            Vec3 edgeB = point(data, stride * 3).subtract(origin);
            float u = Float.intBitsToFloat(data[4]);
            float v = Float.intBitsToFloat(data[5]);
            return new FaceUv(origin, edgeA, edgeB, u, v,
                    Float.intBitsToFloat(data[stride + 4]) - u,
                    Float.intBitsToFloat(data[stride + 5]) - v,
                    Float.intBitsToFloat(data[stride * 3 + 4]) - u,
                    Float.intBitsToFloat(data[stride * 3 + 5]) - v);
        }

        private static Vec3 point(int[] data, int offset) {
            return new Vec3(Float.intBitsToFloat(data[offset]),
                    Float.intBitsToFloat(data[offset + 1]),
                    Float.intBitsToFloat(data[offset + 2]));
        }
    }
}
