/*
 * Builds and draws a tessellated, colored preview of a fluid held inside a bounding box, starting
 * from a list of banded faces. build tessellates each face, packs every vertex into a flat float
 * array of STRIDE values and groups the results into patches keyed by color, texture face and
 * whether the face lies off its box plane. When a dye field is supplied, each vertex also keeps a
 * current and a previous sampled color; refreshColors shifts and resamples these, and draw fades
 * between them. draw moves vertices by the frame's wave and up direction, clamps them into the
 * bounds and sends them to the vertex consumer four at a time.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.ColorGradient;
import com.solraro.gadgetsandgizmos.lib.color.DensityColorPalette;
import com.solraro.gadgetsandgizmos.lib.geometry.BandedFluidMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FluidPreviewMesh {
    /**
     * Floats per packed vertex; data, colors and prevColors are all indexed by this layout, so
     * vertex 3 starts at offset 51 in data and owns colors[3].
     */
    private static final int STRIDE = 17;
    /**
     * Faces that share color, texture face and surface flag map to one key, and their vertices
     * are joined into one patch.
     */
    private final Map<Key, Patch> patches;
    private final AABB bounds;
    private final DensityFluidField dyeField;

    private record Key(int color, Direction face, boolean surface) {}
    /**
     * colors and prevColors are null without a dye field, otherwise they hold one entry per packed
     * vertex; mixed and mobility come from the palette for the face color.
     */
    private record Patch(
            BandedFluidMesh.Face face,
            float[] data,
            int mixed,
            float mobility,
            int[] colors,
            int[] prevColors
    ) {}

    private FluidPreviewMesh(Map<Key, Patch> patches, AABB bounds, DensityFluidField dyeField) {
        this.patches = patches;
        this.bounds = bounds;
        this.dyeField = dyeField;
    }

    /**
     * Without a dye field, patches draw with the face color or a blend toward the palette's mixed
     * color instead of sampled colors.
     */
    static FluidPreviewMesh build(
            List<BandedFluidMesh.Face> faces,
            Map<Direction, ItemFluidPreview.FaceUv> textures,
            AABB bounds,
            DensityColorPalette palette,
            FluidPreviewMesh prev
    ) {
        return build(faces, textures, bounds, palette, null, prev);
    }

    static FluidPreviewMesh build(
            List<BandedFluidMesh.Face> faces,
            Map<Direction, ItemFluidPreview.FaceUv> textures,
            AABB bounds,
            DensityColorPalette palette,
            DensityFluidField dyeField,
            FluidPreviewMesh prev
    ) {
        HashMap<Key, Patch> patches = new HashMap<>();
        for (var face : faces) {
            // A face whose texture face has no UV entry is dropped and gets no patch.
            ItemFluidPreview.FaceUv uv = textures.get(face.textureFace());
            if (uv == null) {
                continue;
            }

            Key key = new Key(face.color(), face.textureFace(), FluidPreviewMesh.surface(face, bounds));
            List<Vec3> points = face.vertices();
            // A dye field switches on finer tessellation, so that sampled colors can vary across a
            // face.
            float[] data = FluidPreviewMesh.pack(FluidPreviewMesh.tessellate(points, dyeField != null, bounds), uv, face.normal(), bounds);
            int[] colors = dyeField == null ? null : new int[data.length / STRIDE];
            int[] prevColors = colors == null ? null : new int[colors.length];
            // Both arrays start out equal, so the first draw shows the sampled color whatever
            // colorAlpha is.
            if (colors != null) {
                for (int idx = 0; idx < colors.length; idx++) {
                    colors[idx] = dyeField.sampleSurface(data[idx * STRIDE], data[idx * STRIDE + 1], data[idx * STRIDE + 2]);
                    prevColors[idx] = colors[idx];
                }
            }

            Patch old = patches.get(key);
            if (old != null) {
                data = FluidPreviewMesh.join(old.data, data);
                colors = colors == null ? null : FluidPreviewMesh.join(old.colors, colors);
                prevColors = prevColors == null ? null : FluidPreviewMesh.join(old.prevColors, prevColors);
            }

            patches.put(key, new Patch(new BandedFluidMesh.Face(points, face.normal(), face.textureFace(), face.color()), data, palette.mixedColor(face.color()), palette.mobility(face.color()), colors, prevColors));
        }

        return new FluidPreviewMesh(patches, bounds, dyeField);
    }

    /**
     * Moves each vertex's current color into prevColors and resamples the dye field at the
     * vertex's unmoved position, so a later draw can fade from the old color to the new one
     * through colorAlpha; without a dye field it does nothing.
     */
    void refreshColors() {
        if (dyeField == null) {
            return;
        }

        for (Patch patch : patches.values()) {
            int idx = 0;
            int idx0;
            // idx counts vertices while idx0 steps through the floats, and the loop ends on the
            // vertex count.
            for (idx0 = 0; idx < patch.colors.length; idx0 += STRIDE) {
                patch.prevColors[idx] = patch.colors[idx];
                patch.colors[idx] = dyeField.sampleSurface(patch.data[idx0], patch.data[idx0 + 1], patch.data[idx0 + 2]);
                idx++;
            }
        }
    }

    void draw(
            PoseStack.Pose pose,
            VertexConsumer vertices,
            DensityFluidMotion.Frame frame,
            float alpha,
            boolean emissive,
            int light,
            int overlay
    ) {
        draw(pose, vertices, frame, alpha, alpha, emissive, light, overlay);
    }

    void draw(
            PoseStack.Pose pose,
            VertexConsumer vertices,
            DensityFluidMotion.Frame frame,
            float alpha,
            float colorAlpha,
            boolean emissive,
            int light,
            int overlay
    ) {
        draw(pose, vertices, frame, alpha, colorAlpha, 0.0F, emissive, light, overlay);
    }

    void draw(
            PoseStack.Pose pose,
            VertexConsumer vertices,
            DensityFluidMotion.Frame frame,
            float alpha,
            float colorAlpha,
            float rest,
            boolean emissive,
            int light,
            int overlay
    ) {
        // An emissive draw ignores the light value passed in.
        if (emissive) {
            // full-bright packed light
            light = 15728880;
        }

        rest = Math.clamp(rest, 0.0F, 1.0F);
        // Smoothstep of rest: rest 0.5 gives 0.5 and rest 0.25 gives 0.15625, so the return to the
        // plain face color eases in and out.
        float settling = rest * rest * (3.0F - 2.0F * rest);

        for (Patch patch : patches.values()) {
            float[] data = patch.data;
            for (int idx = 0; idx < data.length; idx += STRIDE) {
                // At the box center weight 11 is about 0 and weight 12 is 1, so only waveZ moves
                // those vertices; at a corner only waveX does.
                float wave = (frame.waveX() * data[idx + 11] + frame.waveZ() * data[idx + 12])
                        * 0.65F;
                // The displacement scale is zero on every box face, so vertices on the walls stay
                // put while interior vertices move along the frame's up vector.
                float x = data[idx] + frame.upX() * wave * data[idx + 13];
                float y = data[idx + 1] + frame.upY() * wave * data[idx + 14];
                float z = data[idx + 2] + frame.upZ() * wave * data[idx + 15];
                // Sampled dye colors win; otherwise a positive mixing value blends toward the
                // palette's mixed color, weighted by mobility and the per-vertex mixing weight;
                // otherwise the face color is used as is.
                int color = patch.colors != null
                        ? ColorGradient.blend(patch.prevColors[idx / STRIDE], patch.colors[idx / STRIDE], colorAlpha)
                        : frame.mixing() > 0.0F
                        ? ColorGradient.blend(
                        patch.face.color(),
                        patch.mixed,
                        frame.mixing() * patch.mobility * data[idx + 16]
                )
                        : patch.face.color();
                if (settling > 0.0F) {
                    color = ColorGradient.blend(color, patch.face.color(), settling);
                }
                // Clamping keeps wave-displaced vertices inside the bounds, and the color's alpha
                // byte is always forced to opaque.
                vertices
                        .addVertex(
                                pose.pose(),
                                (float)Math.clamp(x, bounds.minX, bounds.maxX),
                                (float)Math.clamp(y, bounds.minY, bounds.maxY),
                                (float)Math.clamp(z, bounds.minZ, bounds.maxZ)
                        )
                        .setColor(0xFF000000 | color)
                        .setUv(data[idx + 6], data[idx + 7])
                        .setLight(light)
                        .setOverlay(overlay)
                        .setNormal(pose, data[idx + 8], data[idx + 9], data[idx + 10]);
            }
        }
    }

    /**
     * Sums the packed vertices over all patches, counting four for each quad or degenerate
     * triangle.
     */
    int vertices() {
        int count = 0;
        for (Patch patch : patches.values()) {
            count += patch.data.length / STRIDE;
        }

        return count;
    }

    /**
     * True when any vertex lies more than 1e-8 away from the box plane that the texture face
     * points at. For example, an UP face at y 0.6 in a box whose maxY is 1 is a free surface,
     * while one at y 1 lies against the wall.
     */
    private static boolean surface(BandedFluidMesh.Face face, AABB bounds) {
        Direction dir = face.textureFace();
        double plane =
                switch (dir) {
                    case WEST -> bounds.minX;
                    case EAST -> bounds.maxX;
                    case DOWN -> bounds.minY;
                    case UP -> bounds.maxY;
                    case NORTH -> bounds.minZ;
                    case SOUTH -> bounds.maxZ;
                };
        for (Vec3 point : face.vertices()) {
            double val = switch (dir.getAxis()) {
                case X -> point.x;
                case Y -> point.y;
                case Z -> point.z;
            };
            if (Math.abs(val - plane) > 1.0E-8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Four-point faces become a bilinear grid: 2 by 2 normally, or up to 6 columns by 12 rows when
     * volume is set. Other polygons are fanned from the first vertex, and each fan triangle
     * becomes 4 degenerate quads (16 vertices), or 16 with volume (64 vertices).
     */
    private static List<Vec3> tessellate(List<Vec3> points, boolean volume, AABB bounds) {
        ArrayList<Vec3> res = new ArrayList<>();
        if (points.size() == 4) {
            int columns = volume ? subdivisions(points.get(0), points.get(1), bounds, 6) : 2;
            int rows = volume ? subdivisions(points.get(0), points.get(3), bounds, 12) : 2;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    res.add(quadPoint(points, col / (double)columns, row / (double)rows));
                    res.add(quadPoint(points, (col + 1) / (double)columns, row / (double)rows));
                    res.add(quadPoint(points, (col + 1) / (double)columns, (row + 1) / (double)rows));
                    res.add(quadPoint(points, col / (double)columns, (row + 1) / (double)rows));
                }
            }
        } else {
            for (int idx = 1; idx < points.size() - 1; ++idx) {
                Vec3 a = points.getFirst();
                Vec3 b = points.get(idx);
                Vec3 c = points.get(idx + 1);
                Vec3 ab = a.lerp(b, 0.5);
                Vec3 bc = b.lerp(c, 0.5);
                Vec3 ca = c.lerp(a, 0.5);
                if (volume) {
                    FluidPreviewMesh.splitTriangle(res, a, ab, ca);
                    FluidPreviewMesh.splitTriangle(res, ab, b, bc);
                    FluidPreviewMesh.splitTriangle(res, ca, bc, c);
                    FluidPreviewMesh.splitTriangle(res, ab, bc, ca);
                } else {
                    triangle(res, a, ab, ca);
                    triangle(res, ab, b, bc);
                    triangle(res, ca, bc, c);
                    triangle(res, ab, bc, ca);
                }
            }
        }

        return res;
    }

    /**
     * Cuts an edge into parts in proportion to its length relative to the box size: an edge
     * spanning half the X size with count 6 gives ceil(3) = 3. The result never drops below 1 or
     * goes above count.
     */
    private static int subdivisions(Vec3 from, Vec3 to, AABB bounds, int count) {
        double x = (to.x - from.x) / bounds.getXsize();
        double y = (to.y - from.y) / bounds.getYsize();
        double z = (to.z - from.z) / bounds.getZsize();
        return Math.clamp((int)Math.ceil(Math.sqrt(x * x + y * y + z * z) * count), 1, count);
    }

    /**
     * u runs along edges 0→1 and 3→2 and v between those two edges, so the points must go around
     * the quad in order.
     */
    private static Vec3 quadPoint(List<Vec3> points, double u, double v) {
        return points.get(0).lerp(points.get(1), u).lerp(points.get(3).lerp(points.get(2), u), v);
    }

    // Emits a triangle as a degenerate quad (last vertex repeated).
    private static void triangle(List<Vec3> res, Vec3 a, Vec3 b, Vec3 c) {
        res.add(a);
        res.add(b);
        res.add(c);
        res.add(c);
    }

    /**
     * Does one more midpoint split, so each argument triangle emits 16 vertices.
     */
    private static void splitTriangle(List<Vec3> res, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ab = a.lerp(b, 0.5);
        Vec3 bc = b.lerp(c, 0.5);
        Vec3 ca = c.lerp(a, 0.5);
        triangle(res, a, ab, ca);
        triangle(res, ab, b, bc);
        triangle(res, ca, bc, c);
        triangle(res, ab, bc, ca);
    }

    private static float[] join(float[] a, float[] b) {
        float[] res = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    private static int[] join(int[] a, int[] b) {
        int[] res = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    // Per vertex: position (0-2), rest position (3-5), uv (6-7), normal (8-10),
    // wave weights (11-12), displacement scale (13-15), mixing weight (16).
    private static float[] pack(List<Vec3> points, ItemFluidPreview.FaceUv uv, Vec3 normal, AABB bounds) {
        float[] data = new float[points.size() * STRIDE];
        for (int vertex = 0; vertex < points.size(); ++vertex) {
            int idx = vertex * STRIDE;
            Vec3 point = points.get(vertex);
            Vec3 delta = point.subtract(uv.origin());
            // a and b are fractions along edgeA and edgeB from the UV origin; a point at origin
            // plus half of edgeA gives a 0.5, which shifts u by half of duA.
            float a = (float)(delta.dot(uv.edgeA()) / uv.edgeA().lengthSqr());
            float b = (float)(delta.dot(uv.edgeB()) / uv.edgeB().lengthSqr());
            data[idx + 3] = data[idx] = (float)point.x;
            data[idx + 4] = data[idx + 1] = (float)point.y;
            data[idx + 5] = data[idx + 2] = (float)point.z;
            data[idx + 6] = uv.u() + a * uv.duA() + b * uv.duB();
            data[idx + 7] = uv.v() + a * uv.dvA() + b * uv.dvB();
            data[idx + 8] = (float)normal.x;
            data[idx + 9] = (float)normal.y;
            data[idx + 10] = (float)normal.z;
            // Box-relative coordinates from 0 to 1, clamped so that points sitting slightly
            // outside the bounds still get valid weights.
            double x = Math.clamp((point.x - bounds.minX) / bounds.getXsize(), 0.0, 1.0);
            double y = Math.clamp((point.y - bounds.minY) / bounds.getYsize(), 0.0, 1.0);
            double z = Math.clamp((point.z - bounds.minZ) / bounds.getZsize(), 0.0, 1.0);
            // At a corner with x = z = 0, weight 11 is 1 and weight 12 is 0; at the center they
            // are about 0 and exactly 1.
            data[idx + 11] = (float)(Math.cos(Math.PI * x) * Math.cos(Math.PI * z));
            data[idx + 12] = (float)(Math.sin(Math.PI * x) * Math.sin(Math.PI * z));
            // free is 0 on any box face and peaks at 0.25 at the center (16 times 0.25 cubed),
            // which scales the displacement per axis.
            double free = 16.0 * x * (1.0 - x) * y * (1.0 - y) * z * (1.0 - z);
            data[idx + 13] = (float)(bounds.getXsize() * free);
            data[idx + 14] = (float)(bounds.getYsize() * free);
            data[idx + 15] = (float)(bounds.getZsize() * free);
            // The mixing weight goes from 0.4 where weight 11 is 0 up to 1.0 where its magnitude
            // is 1.
            data[idx + 16] = 0.4F + 0.6F * Math.abs(data[idx + 11]);
        }
        return data;
    }
}
