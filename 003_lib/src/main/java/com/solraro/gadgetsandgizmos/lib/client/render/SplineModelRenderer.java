/*
 * Draws a baked partial model repeatedly along a spline, or once at a point, oriented by a forward
 * and an up vector. render samples the spline at a spacing equal to the model's Z extent. For each
 * pair of consecutive samples it places one copy at the midpoint, turned along the segment and
 * stretched in Z so neighbouring copies meet. bounds measures a model once from its quad vertices
 * and caches the box; renderModel uses the box's Z size for stretching and its center as the
 * pivot. Drawing is fullbright with diffuse shading off, positioned relative to the camera.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSpline;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class SplineModelRenderer {
    /**
     * Weak keys let a cached box go away once its baked model is no longer referenced elsewhere.
     */
    private static final Map<BakedModel, AABB> BOUNDS = new WeakHashMap<>();

    private SplineModelRenderer() {
    }

    public static void render(
            PoseStack poses,
            Vec3 camera,
            MultiBufferSource buffers,
            WaypointSpline spline,
            PartialModel model,
            Vec3 up,
            int color
    ) {
        render(poses, camera, buffers, spline, model, up, color, RenderType.cutoutMipped());
    }

    public static void render(
            PoseStack poses,
            Vec3 camera,
            MultiBufferSource buffers,
            WaypointSpline spline,
            PartialModel model,
            Vec3 up,
            int color,
            RenderType material
    ) {
        if (spline.isEmpty() || model.get() == null) return;
        AABB bounds = bounds(model.get());
        // Spacing is clamped to at least 1/64, so a flat model with zero Z depth does not give a
        // zero step.
        List<Vec3> points = spline.sample(Math.max(1 / 64.0, bounds.getZsize()), 16_384);
        // Starting at 1 pairs each sample with the one before it; fewer than two samples draw
        // nothing.
        for (int idx = 1; idx < points.size(); idx++) {
            Vec3 start = points.get(idx - 1);
            Vec3 end = points.get(idx);
            // Example: for a model 0.5 deep and a segment 0.55 long, the copy sits at the
            // segment's midpoint and is scaled by 1.1 along its length.
            renderModel(
                    poses,
                    camera,
                    buffers,
                    model,
                    start.add(end).scale(0.5),
                    end.subtract(start),
                    up,
                    end.distanceTo(start) / Math.max(1 / 64.0, bounds.getZsize()),
                    color,
                    material
            );
        }
    }

    public static void renderPoint(
            PoseStack poses,
            Vec3 camera,
            MultiBufferSource buffers,
            PartialModel model,
            Vec3 position,
            Vec3 forward,
            Vec3 up,
            int color
    ) {
        if (model.get() == null) return;
        renderModel(poses, camera, buffers, model, position, forward, up, 1.0, color, RenderType.cutoutMipped());
    }

    public static AABB bounds(BakedModel model) {
        return BOUNDS.computeIfAbsent(model, key -> {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            // Index -1 asks for quads with no cull face (a null direction), then each of the six
            // faces in turn.
            for (int face = -1; face < Direction.values().length; face++) {
                // A fixed seed makes models with random variants yield the same quads on every
                // call.
                List<BakedQuad> quads = key.getQuads(null, face < 0 ? null : Direction.values()[face], RandomSource.create(0L));
                for (BakedQuad quad : quads) {
                    int[] data = quad.getVertices();
                    // Each quad packs four vertices, so stride is the number of ints per vertex;
                    // the first three ints of each vertex are its position floats.
                    int stride = data.length / 4;
                    for (int idx = 0; idx < 4; idx++) {
                        float x = Float.intBitsToFloat(data[idx * stride]);
                        float y = Float.intBitsToFloat(data[idx * stride + 1]);
                        float z = Float.intBitsToFloat(data[idx * stride + 2]);
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
            // With no quads at all the minimums stay infinite, and a unit block box is used
            // instead.
            return Double.isFinite(minX)
                    ? new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                    : new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        });
    }

    private static void renderModel(
            PoseStack poses,
            Vec3 camera,
            MultiBufferSource buffers,
            PartialModel model,
            Vec3 position,
            Vec3 forward,
            Vec3 up,
            double lengthScale,
            int color,
            RenderType material
    ) {
        // A near-zero forward vector has no direction, so nothing is drawn.
        if (forward.lengthSqr() < 1.0e-12) return;
        Vec3 direction = forward.normalize();
        Vec3 right = direction.cross(up).normalize();
        // When up is parallel to the direction, the cross product normalizes to the zero vector;
        // world Y is then used as up, or X when the direction is nearly vertical.
        if (right.lengthSqr() < 0.5) {
            right = direction.cross(Math.abs(direction.y) < 0.9
                            ? new Vec3(0.0, 1.0, 0.0)
                            : new Vec3(1.0, 0.0, 0.0))
                    .normalize();
        }
        Vec3 vertical = right.cross(direction).normalize();
        // JOML's nine-argument constructor is column-major, so model X maps to right, model Y to
        // vertical and model Z to the reverse of the travel direction.
        Matrix3f rotation = new Matrix3f(
                (float) right.x, (float) right.y, (float) right.z,
                (float) vertical.x, (float) vertical.y, (float) vertical.z,
                (float) -direction.x, (float) -direction.y, (float) -direction.z
        );
        Vec3 center = bounds(model.get()).getCenter();
        // The transforms act on the model in reverse order: it is first shifted so its bounds
        // center is at the origin, then stretched along Z, rotated, and moved to the position
        // relative to the camera.
        poses.pushPose();
        poses.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
        poses.mulPose(new Quaternionf().setFromNormalized(rotation));
        poses.scale(1.0f, 1.0f, (float) lengthScale);
        poses.translate(-center.x, -center.y, -center.z);
        // Only the low 24 colour bits are passed, and the packed light value gives full block and
        // sky light, so the model ignores world lighting.
        CachedBuffers.partial(model, Blocks.AIR.defaultBlockState())
                .color(color & 0x00FFFFFF)
                .disableDiffuse()
                .light(0x00F000F0)
                .renderInto(poses, buffers.getBuffer(material));
        poses.popPose();
    }
}
