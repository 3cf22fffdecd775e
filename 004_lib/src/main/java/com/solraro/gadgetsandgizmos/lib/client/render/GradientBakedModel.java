/*
 * Wraps a baked model so that quads using one chosen texture are recoloured by a weighted colour
 * gradient along an axis. Each matching quad is cut at planes derived from the gradient bands, and
 * each piece's vertex colours are multiplied by the gradient sampled at the vertex's position.
 * Results are cached per source quad. Item render passes and display transforms are wrapped the
 * same way and cached, so every view of the model is tinted alike.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class GradientBakedModel extends BakedModelWrapper<BakedModel> {

    private final ResourceLocation texture;
    /**
     * Index into each vertex's data; 0, 1 and 2 are read as the x, y and z floats, which clip and
     * quad also assume.
     */
    private final int axis;
    private final float start;
    /**
     * A position maps to gradient coordinate (pos - start) / length, running from 0 to 1 across
     * the range.
     */
    private final float length;
    private final WeightedColorGradient gradient;
    private final List<Double> cuts;
    /**
     * Sliced results keyed by quad identity, filled lazily by tint.
     */
    private final Map<BakedQuad, List<BakedQuad>> quads = new IdentityHashMap<>();
    /**
     * One wrapper per render pass or transformed model, by identity.
     */
    private final Map<BakedModel, GradientBakedModel> passes = new IdentityHashMap<>();

    public GradientBakedModel(
            final BakedModel model,
            final ResourceLocation texture,
            final Direction.Axis axis,
            final float start,
            final float end,
            final WeightedColorGradient gradient
    ) {
        super(model);
        // Rejects NaN or infinite bounds, a span that overflows, and empty or reversed ranges, so
        // length is always positive and finite for the divisions below. For example, -3e38 to 3e38
        // are each finite, but their difference overflows and is rejected.
        if (!Float.isFinite(start) || !Float.isFinite(end)
                || !Float.isFinite(end - start) || end <= start) {
            throw new IllegalArgumentException("Gradient bounds must be finite and increasing");
        }

        this.texture = texture;
        this.axis = switch (axis) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
        this.start = start;
        this.length = end - start;
        this.gradient = gradient;

        // Quads are split at the middle and the end of every band.
        final var cuts = new ArrayList<Double>();
        // Cuts are fractions of the range. Bands [0, 0.5] and [0.5, 1] give cuts 0, 0.25, 0.5,
        // 0.75 and 1.
        cuts.add(0.0);
        for (WeightedColorGradient.Band band : gradient.bands()) {
            cuts.add((band.start() + band.end()) * 0.5);
            cuts.add(band.end());
        }
        this.cuts = List.copyOf(cuts);
    }

    @Override
    public List<BakedQuad> getQuads(
            final @Nullable BlockState state,
            final @Nullable Direction side,
            final RandomSource random
    ) {
        // Both getQuads overloads run through tint, so every quad path is recoloured.
        return this.tint(this.originalModel.getQuads(state, side, random));
    }

    @Override
    public List<BakedQuad> getQuads(
            final @Nullable BlockState state,
            final @Nullable Direction side,
            final RandomSource random,
            final ModelData data,
            final @Nullable RenderType layer
    ) {
        return this.tint(this.originalModel.getQuads(state, side, random, data, layer));
    }

    @Override
    public List<BakedModel> getRenderPasses(
            final ItemStack stack,
            final boolean fabulous
    ) {
        // Every pass is wrapped; the original model itself maps back to this.
        final var res = new ArrayList<BakedModel>();
        for (BakedModel pass : this.originalModel.getRenderPasses(stack, fabulous)) {
            res.add(this.wrap(pass));
        }
        return res;
    }

    @Override
    public BakedModel applyTransform(
            final ItemDisplayContext ctx,
            final PoseStack pose,
            final boolean leftHand
    ) {
        return this.wrap(this.originalModel.applyTransform(ctx, pose, leftHand));
    }

    private BakedModel wrap(final BakedModel model) {
        // Returning this avoids wrapping a model in a copy of itself.
        if (model == this.originalModel) {
            return this;
        }
        // The wrapper is rebuilt from the axis index back to the enum, with end recomputed as
        // start + length.
        return this.passes.computeIfAbsent(model, val -> new GradientBakedModel(
                val,
                this.texture,
                Direction.Axis.values()[this.axis],
                this.start,
                this.start + this.length,
                this.gradient
        ));
    }

    private List<BakedQuad> tint(final List<BakedQuad> src) {
        final var res = new ArrayList<BakedQuad>();
        for (BakedQuad quad : src) {
            // Only quads whose sprite name equals the texture are sliced; all others pass through
            // unchanged.
            if (!this.texture.equals(quad.getSprite().contents().name())) {
                res.add(quad);
                continue;
            }
            synchronized (this.quads) {
                res.addAll(this.quads.computeIfAbsent(quad, this::slice));
            }
        }
        return res;
    }

    List<BakedQuad> slice(final BakedQuad quad) {
        // With no colours, a matching quad yields no pieces and drops out of the model.
        if (this.gradient.colors().isEmpty()) {
            return List.of();
        }

        final int[] data = quad.getVertices();
        // Assumes four vertices per quad; stride is the number of ints per vertex.
        final int stride = data.length / 4;
        final var points = new ArrayList<int[]>(4);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        for (int idx = 0; idx < 4; idx++) {
            final int[] point = new int[stride];
            System.arraycopy(data, idx * stride, point, 0, stride);
            points.add(point);
            final float val = Float.intBitsToFloat(point[this.axis]);
            min = Math.min(min, val);
            max = Math.max(max, val);
        }

        final var res = new ArrayList<BakedQuad>();
        // A quad flat along the gradient axis is tinted whole.
        if (max - min < 1.0E-7F) {
            this.emit(res, quad, points);
            return List.copyOf(res);
        }

        // Piece idx spans cuts idx-1 to idx, mapped to positions, but the first piece starts at
        // the quad's min and the last ends at its max, so nothing outside the range is lost. With
        // start 0, length 1, cuts 0, 0.25, 0.5, 0.75, 1 and a quad spanning 0.3 to 0.9, piece 1 is
        // empty and the pieces kept are 0.3–0.5, 0.5–0.75 and 0.75–0.9.
        for (int idx = 1; idx < this.cuts.size(); idx++) {
            final float low = idx == 1
                    ? min
                    : Math.max(min, this.start + this.length * this.cuts.get(idx - 1).floatValue());
            final float high = idx == this.cuts.size() - 1
                    ? max
                    : Math.min(max, this.start + this.length * this.cuts.get(idx).floatValue());
            if (high <= low) {
                continue;
            }

            // Clips to the slab by keeping the side above low, then the side below high.
            this.emit(res, quad, this.clip(this.clip(points, low, true), high, false));
        }
        return List.copyOf(res);
    }

    // Clips the polygon against a plane on the gradient axis, keeping the side above or below it.
    private List<int[]> clip(
            final List<int[]> points,
            final float plane,
            final boolean above
    ) {
        // Walks each edge starting from the last vertex. Where an edge changes side it adds a
        // crossing vertex, and it adds every vertex that is inside.
        if (points.isEmpty()) {
            return points;
        }

        final var res = new ArrayList<int[]>();
        int[] prev = points.getLast();
        float prevPos = Float.intBitsToFloat(prev[this.axis]);
        boolean prevInside = above ? prevPos >= plane : prevPos <= plane;

        for (int[] point : points) {
            final float pos = Float.intBitsToFloat(point[this.axis]);
            final boolean inside = above ? pos >= plane : pos <= plane;
            if (inside != prevInside) {
                // The two ends lie on opposite sides, so pos differs from prevPos and the division
                // is defined.
                final float ratio = (plane - prevPos) / (pos - prevPos);
                final int[] crossing = prev.clone();
                // Interpolate position and UV; index 3 is the packed colour.
                for (int idx = 0; idx <= 5; idx++) {
                    if (idx == 3) {
                        continue;
                    }
                    final float from = Float.intBitsToFloat(prev[idx]);
                    final float to = Float.intBitsToFloat(point[idx]);
                    crossing[idx] = Float.floatToRawIntBits(from + (to - from) * ratio);
                }
                // Snapped exactly to the plane, so the pieces on either side share the same edge
                // coordinate.
                crossing[this.axis] = Float.floatToRawIntBits(plane);
                crossing[3] = blendColor(prev[3], point[3], ratio);
                res.add(crossing);
            }
            if (inside) {
                res.add(point);
            }
            prev = point;
            prevPos = pos;
            prevInside = inside;
        }
        return res;
    }

    private void emit(
            final List<BakedQuad> res,
            final BakedQuad src,
            final List<int[]> points
    ) {
        // Fewer than three points leave nothing to draw.
        if (points.size() < 3) {
            return;
        }
        if (points.size() == 4) {
            res.add(this.quad(src, points.get(0), points.get(1), points.get(2), points.get(3)));
            return;
        }
        // Other polygons become a fan of degenerate quads.
        for (int idx = 1; idx < points.size() - 1; idx++) {
            // A pentagon 0..4 becomes the quads (0,1,2,2), (0,2,3,3) and (0,3,4,4).
            res.add(this.quad(src, points.get(0), points.get(idx), points.get(idx + 1), points.get(idx + 1)));
        }
    }

    private BakedQuad quad(
            final BakedQuad src,
            final int[]... points
    ) {
        final int stride = points[0].length;
        final int[] data = new int[stride * 4];
        for (int idx = 0; idx < 4; idx++) {
            System.arraycopy(points[idx], 0, data, idx * stride, stride);
            // Sampled at each vertex's own position, so colour still varies within a piece between
            // cuts.
            final int color = this.gradient.sample((Float.intBitsToFloat(points[idx][this.axis]) - this.start) / this.length);
            // Each channel of the original colour is multiplied by the matching gradient channel
            // over 255, and alpha is kept; an original red of 200 with a gradient red of 128 gives
            // 200 * 128 / 255 = 100.
            final int original = points[idx][3];
            // Vertex colour is ABGR, the gradient colour RGB.
            data[idx * stride + 3] = original & 0xFF000000
                    | (original & 0xFF) * (color >> 16 & 0xFF) / 255
                    | (original >> 8 & 0xFF) * (color >> 8 & 0xFF) / 255 << 8
                    | (original >> 16 & 0xFF) * (color & 0xFF) / 255 << 16;
        }
        // Keeps the tint index, face, sprite, shading and ambient occlusion flag of the source
        // quad.
        return new BakedQuad(data, src.getTintIndex(), src.getDirection(), src.getSprite(), src.isShade(), src.hasAmbientOcclusion());
    }

    /**
     * Interpolates all four bytes independently with rounding; >>> keeps the top byte from
     * sign-extending. From 0 to 255 at ratio 0.5, a byte becomes round(127.5) = 128.
     */
    private static int blendColor(final int from, final int to, final float ratio) {
        int res = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int val = from >>> shift & 0xFF;
            res |= Math.round(val + ((to >>> shift & 0xFF) - val) * ratio) << shift;
        }
        return res;
    }
}
