/*
 * Turns an opaque, full-cube block at a hologram surface position into flat colored cells, one per
 * listed face, for SurfaceColorMesh. collect accepts a block only if its solid or cutout model
 * consists solely of axis-aligned unit faces that cover all six sides with fully opaque sprite
 * averages. Anything else returns false. Each face color is its sprites' average, tinted by the
 * block color and layered in quad order. Two static identity caches are shared by every call until
 * clear empties them: one holds sprite averages and one holds rejected models.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.color.TextureColorAverage;
import com.solraro.gadgetsandgizmos.lib.geometry.SurfaceColorMesh;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramChunk;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

final class HologramSurfaceColors {
    /**
     * Sprite average ARGB, keyed by identity and filled lazily by average.
     */
    private static final Map<TextureAtlasSprite, Integer> COLORS = new IdentityHashMap<>();
    /**
     * Models already found not to be unit cubes; only false is ever stored, so accepted models are
     * examined again on each call.
     */
    private static final Map<BakedModel, Boolean> CUBES = new IdentityHashMap<>();

    private HologramSurfaceColors() {
    }

    /**
     * Empties both caches, which hold their sprites and models strongly until then.
     */
    static void clear() {
        COLORS.clear();
        CUBES.clear();
    }

    static boolean collect(HologramChunk.SurfaceBlock surface, HologramChunk chunk,
                           RandomSource random, List<SurfaceColorMesh.Cell> cells) {
        BlockState state = surface.state();
        // Block entities, fluid-bearing states and non-occluding states are rejected before any
        // model lookup.
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty() || !state.canOcclude()) {
            return false;
        }

        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        if (Boolean.FALSE.equals(CUBES.get(model))) return false;

        random.setSeed(state.getSeed(surface.pos()));
        // Per face ordinal: the running color, and whether a quad with a fully opaque average
        // landed there.
        int[] colors = new int[6];
        boolean[] covered = new boolean[6];

        for (var layer : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            // Any other render layer fails the whole block; this rejection is not cached.
            if (layer != RenderType.solid()
                    && layer != RenderType.cutout()
                    && layer != RenderType.cutoutMipped()) {
                return false;
            }

            // Slots 0 to 5 are the Direction values in ordinal order, and slot 6 is the unculled
            // null side, whose quads may face any direction.
            for (int slot = 0; slot < 7; slot++) {
                Direction side = slot == 6 ? null : Direction.values()[slot];
                // Reseeded before each query so every side starts from the same position-derived
                // seed instead of continuing the previous sequence.
                random.setSeed(state.getSeed(surface.pos()));

                for (BakedQuad quad : model.getQuads(state, side, random, ModelData.EMPTY, layer)) {
                    Direction face = quad.getDirection();
                    if ((side != null && face != side) || !unitFace(quad, face)) {
                        CUBES.put(model, false);
                        return false;
                    }

                    int base = COLORS.computeIfAbsent(quad.getSprite(), HologramSurfaceColors::average);
                    // Only a sprite whose averaged alpha is exactly 0xff counts as covering its
                    // face.
                    covered[face.ordinal()] |= base >>> 24 == 0xff;

                    // Alpha comes from the sprite average, and RGB from the per-channel product
                    // with the block tint.
                    int tint = base & 0xff000000
                            | multiply(base, HologramProjectionRenderer.blockColor(quad, surface, chunk));
                    colors[face.ordinal()] = TextureColorAverage.over(tint, colors[face.ordinal()]);
                }
            }
        }

        // All six faces must be covered, even those not listed in surface.faces().
        for (boolean present : covered) {
            if (!present) return false;
        }

        BlockPos pos = surface.pos();
        for (Direction face : Direction.values()) {
            // surface.faces() is a bitmask indexed by Direction ordinal.
            if ((surface.faces() & (1 << face.ordinal())) == 0) continue;

            // plane is the boundary coordinate the face lies on; at y 64, UP gives 65 and DOWN
            // gives 64.
            int plane;
            int u;
            int v;
            if (face.getAxis() == Direction.Axis.Y) {
                plane = pos.getY() + (face == Direction.UP ? 1 : 0);
                u = pos.getX();
                v = pos.getZ();
            } else if (face.getAxis() == Direction.Axis.Z) {
                plane = pos.getZ() + (face == Direction.SOUTH ? 1 : 0);
                u = pos.getX();
                v = pos.getY();
            } else {
                plane = pos.getX() + (face == Direction.EAST ? 1 : 0);
                u = pos.getZ();
                v = pos.getY();
            }
            cells.add(new SurfaceColorMesh.Cell(face.ordinal(), plane, u, v, colors[face.ordinal()]));
        }
        return true;
    }

    /**
     * Per-channel product rescaled by 255, e.g. 200 and 128 give 100; alpha stays zero for the
     * caller to fill.
     */
    private static int multiply(int base, int tint) {
        return (base >> 16 & 0xff) * (tint >> 16 & 0xff) / 255 << 16
                | (base >> 8 & 0xff) * (tint >> 8 & 0xff) / 255 << 8
                | (base & 0xff) * (tint & 0xff) / 255;
    }

    private static int average(TextureAtlasSprite sprite) {
        SpriteContents contents = sprite.contents();
        int[] frames = contents.getUniqueFrames().toArray();
        int width = contents.width();
        int height = contents.height();
        int pixels = width * height;

        // A flat index splits into frame, x and y: for a 16 by 16 sprite with two frames, index
        // 300 is frame 1, x 12, y 2.
        return TextureColorAverage.argb(pixels * frames.length,
                index -> sprite.getPixelRGBA(frames[index / pixels], index % width,
                        index % pixels / width));
    }

    private static boolean unitFace(BakedQuad quad, Direction face) {
        // Four vertices of eight ints each
        if (quad.getDirection() != face || quad.getVertices().length != 32) {
            return false;
        }

        int corners = 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * 8;
            // The color int must be -1, all bits set.
            if (quad.getVertices()[base + 3] != -1) return false;

            float x = Float.intBitsToFloat(quad.getVertices()[base]);
            float y = Float.intBitsToFloat(quad.getVertices()[base + 1]);
            float z = Float.intBitsToFloat(quad.getVertices()[base + 2]);
            int cx = Math.round(x);
            int cy = Math.round(y);
            int cz = Math.round(z);
            // Each coordinate must be finite and within 0.00001 of 0 or 1.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                    || Math.abs(x - cx) > 0.00001f
                    || Math.abs(y - cy) > 0.00001f
                    || Math.abs(z - cz) > 0.00001f
                    || cx < 0 || cx > 1 || cy < 0 || cy > 1 || cz < 0 || cz > 1) {
                return false;
            }

            // The coordinate along the face axis must be 1 for positive faces and 0 for negative
            // ones, so the quad lies on that face of the cube.
            int plane = face.getAxis() == Direction.Axis.X ? cx
                    : face.getAxis() == Direction.Axis.Y ? cy
                    : cz;
            if (plane != (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0)) {
                return false;
            }

            // Each corner sets bit u + 2v. An UP quad at (0,1,0), (1,1,0), (0,1,1) and (1,1,1)
            // sets bits 0 to 3, giving 15, while a repeated corner leaves a bit clear.
            int u = face.getAxis() == Direction.Axis.X ? cz : cx;
            int v = face.getAxis() == Direction.Axis.Y ? cz : cy;
            corners |= 1 << u + v * 2;
        }
        return corners == 15;
    }
}
