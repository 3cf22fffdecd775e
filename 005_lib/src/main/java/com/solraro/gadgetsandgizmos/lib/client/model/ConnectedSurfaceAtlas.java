/*
 * Rewrites a quad drawn with a source sprite into one or more quads textured from a target
 * connected-texture sheet, picking a tile from which neighbouring blocks touch the face. map turns
 * neighbour bitmasks into a connection type according to the Pattern, then mapQuad asks the
 * PatchProvider for a list of patches and emits one quad per patch. Each new quad covers a
 * sub-rectangle of the original face and takes its UVs from an atlas region. All regions use the 0
 * to 16 texture units of block models.
 */
package com.solraro.gadgetsandgizmos.lib.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedSurfaceAtlas {
    private final ResourceLocation source;
    private final ResourceLocation target;
    private final Pattern pattern;
    private final PatchProvider patches;

    /**
     * OMNIDIRECTIONAL reads four sides plus corners, HORIZONTAL only the sides along the face's U
     * axis, and PERIMETER the neighbours above and below along a fixed axis using the full rather
     * than the solid bitmask.
     */
    public enum Pattern {
        OMNIDIRECTIONAL,
        HORIZONTAL,
        PERIMETER
    }

    @FunctionalInterface
    public interface PatchProvider {
        /**
         * The bitmask passed here is the connection type computed by map, not a neighbour mask;
         * returning null makes mapQuad throw.
         */
        List<Patch> patches(BlockState state, Direction side, int bitmask);
    }

    public ConnectedSurfaceAtlas(ResourceLocation source, ResourceLocation target, Pattern pattern) {
        this(source, target, pattern, null);
    }

    public ConnectedSurfaceAtlas(ResourceLocation source, ResourceLocation target, Pattern pattern, @Nullable PatchProvider patches) {
        this.source = Objects.requireNonNull(source);
        this.target = Objects.requireNonNull(target);
        this.pattern = Objects.requireNonNull(pattern);
        // Default layout: one tile per connection type from a square sheet (8x8 for omnidirectional, 2x2 otherwise).
        this.patches = patches == null
                ? (state, side, bitmask) -> {
            // Worked example: HORIZONTAL type 3 on the 2-wide sheet is column 1, row 1, so the
            // atlas region spans 8 to 16 in both U and V; OMNIDIRECTIONAL type 19 is column 3, row
            // 2, spanning U 6 to 8 and V 4 to 6.
            int sheetWidth = this.pattern == Pattern.OMNIDIRECTIONAL ? 8 : 2;
            return List.of(new Patch(Region.FULL,
                    Region.pixels(bitmask % sheetWidth, bitmask / sheetWidth, 1, 1, sheetWidth, sheetWidth)));
        }
                : patches;
    }

    public boolean matches(BakedQuad quad) {
        return source.equals(quad.getSprite().contents().name());
    }

    private static TextureAtlasSprite sprite(ResourceLocation id) {
        // Looks up a sprite by id on the block atlas.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
    }

    /**
     * Each vertex takes eight ints of the quad data, and the first three hold its position as
     * float bits.
     */
    private static Vec3 position(int[] vertices, int vertex) {
        return new Vec3(
                Float.intBitsToFloat(vertices[vertex * 8]),
                Float.intBitsToFloat(vertices[vertex * 8 + 1]),
                Float.intBitsToFloat(vertices[vertex * 8 + 2]));
    }

    // The mask holds one bit per neighbour in the surrounding 3x3x3 cube, indexed by x + 3y + 9z.
    private static boolean connected(int mask, Direction forward, @Nullable Direction right) {
        Vec3i offset = forward.getNormal();
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        if (right != null) {
            x += right.getStepX();
            y += right.getStepY();
            z += right.getStepZ();
        }
        // Shift binds looser than addition, so this tests bit (x+1) + 3(y+1) + 9(z+1); for example
        // forward UP with right EAST gives offsets (1, 1, 0) and tests bit 2 + 6 + 9 = 17.
        return (mask & 1 << (x + 1) + 3 * (y + 1) + 9 * (z + 1)) != 0;
    }

    // World direction in which the quad's U (or V when vertical) texture coordinate increases.
    private static Direction axis(BakedQuad quad, boolean vertical) {
        int[] vertices = quad.getVertices();
        int uvOffset = vertical ? 5 : 4;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        // The first pass finds the UV range; in the second, vertices above its midpoint add their
        // position and the rest subtract it, so the sum points toward increasing U or V.
        for (int vertex = 0; vertex < 4; vertex++) {
            float uv = Float.intBitsToFloat(vertices[vertex * 8 + uvOffset]);
            min = Math.min(min, uv);
            max = Math.max(max, uv);
        }

        Vec3 direction = Vec3.ZERO;
        for (int vertex = 0; vertex < 4; vertex++) {
            float uv = Float.intBitsToFloat(vertices[vertex * 8 + uvOffset]);
            direction = direction.add(position(vertices, vertex).scale(uv > (min + max) / 2.0F ? 1.0D : -1.0D));
        }
        // The summed vector is snapped to the nearest of the six directions.
        return Direction.getNearest(direction.x, direction.y, direction.z);
    }

    public List<BakedQuad> map(BlockState state, BakedQuad quad, int solidBitmask, int fullBitmask) {
        int type;
        if (pattern == Pattern.PERIMETER) {
            // For top and bottom faces of a block with a horizontal facing, up is that facing
            // turned clockwise, so those faces connect along a horizontal line; every other face
            // uses world UP.
            Direction up = quad.getDirection().getAxis().isVertical() && state.hasProperty(HorizontalDirectionalBlock.FACING)
                    ? state.getValue(HorizontalDirectionalBlock.FACING).getClockWise()
                    : Direction.UP;
            // Bit 0 is set when the neighbour in the up direction is present in fullBitmask and
            // bit 1 for the opposite neighbour, giving types 0 to 3.
            type = (connected(fullBitmask, up, null) ? 1 : 0)
                    | (connected(fullBitmask, up.getOpposite(), null) ? 2 : 0);
        } else {
            Direction right = axis(quad, false);
            // Texture V grows downward, so the opposite of the V direction is the face's up.
            Direction up = axis(quad, true).getOpposite();
            boolean left = connected(solidBitmask, right.getOpposite(), null);
            boolean rightSide = connected(solidBitmask, right, null);
            if (pattern == Pattern.HORIZONTAL) {
                // Type 0 means neither side connects, 1 both sides, 2 only the right side and 3
                // only the left side.
                type = !left && !rightSide ? 0 : !rightSide ? 3 : !left ? 2 : 1;
            } else {
                boolean top = connected(solidBitmask, up, null);
                boolean bottom = connected(solidBitmask, up.getOpposite(), null);
                // A corner counts only when both sides next to it connect, and it is tested as the
                // diagonal neighbour in the plane of the face.
                type = omni(
                        top,
                        bottom,
                        left,
                        rightSide,
                        top && left && connected(solidBitmask, up, right.getOpposite()),
                        top && rightSide && connected(solidBitmask, up, right),
                        bottom && left && connected(solidBitmask, up.getOpposite(), right.getOpposite()),
                        bottom && rightSide && connected(solidBitmask, up.getOpposite(), right));
            }
        }
        return mapQuad(state, quad, type);
    }

    // Tile index into an 8-tile-wide sheet for the given side and corner connections.
    public static int omni(
            boolean top,
            boolean bottom,
            boolean left,
            boolean right,
            boolean topLeft,
            boolean topRight,
            boolean bottomLeft,
            boolean bottomRight
    ) {
        // Sides alone pick a cell in the top-left 4x4 block, top and bottom giving the column and
        // left and right the row; for example only top and right connected gives column 1, row 2,
        // tile 17.
        int xOffset = (top ? 1 : 0) + (bottom ? 2 : 0);
        int yOffset = (left ? 1 : 0) + (right ? 2 : 0);
        int missingSides = (top ? 0 : 1) + (bottom ? 0 : 1) + (left ? 0 : 1) + (right ? 0 : 1);

        // With all four sides connected, the top corners add to the column and the bottom corners
        // to the row; for example all sides plus only the top-right corner gives column 4, row 3,
        // tile 28.
        if (missingSides == 0) {
            xOffset += (topRight ? 1 : 0) + (topLeft ? 2 : 0);
            yOffset += (bottomRight ? 2 : 0) + (bottomLeft ? 1 : 0);
        }

        // With exactly one side missing, a connected corner moves the tile to a row from 4 to 7
        // chosen by which side is missing, with the column taken from the corner flags minus one;
        // for example right missing with only topLeft gives row 4, column 1, tile 33.
        if (missingSides == 1) {
            if (!right && (topLeft || bottomLeft)) {
                yOffset = 4;
                xOffset = -1 + (bottomLeft ? 1 : 0) + (topLeft ? 2 : 0);
            }
            if (!left && (topRight || bottomRight)) {
                yOffset = 5;
                xOffset = -1 + (bottomRight ? 1 : 0) + (topRight ? 2 : 0);
            }
            if (!bottom && (topLeft || topRight)) {
                yOffset = 6;
                xOffset = -1 + (topLeft ? 1 : 0) + (topRight ? 2 : 0);
            }
            if (!top && (bottomLeft || bottomRight)) {
                yOffset = 7;
                xOffset = -1 + (bottomLeft ? 1 : 0) + (bottomRight ? 2 : 0);
            }
        }

        // With two adjacent sides connected and the corner between them too, the column moves
        // three to the right; for example top, left and topLeft give column 1 + 3 = 4, row 1, tile
        // 12.
        if (missingSides == 2
                && (top && left && topLeft
                || bottom && left && bottomLeft
                || top && right && topRight
                || bottom && right && bottomRight)) {
            xOffset += 3;
        }

        return xOffset + 8 * yOffset;
    }

    private List<BakedQuad> mapQuad(BlockState state, BakedQuad quad, int type) {
        List<Patch> layout = Objects.requireNonNull(patches.patches(state, quad.getDirection(), type), "layout");
        List<BakedQuad> result = new ArrayList<>(layout.size());
        float[] u = new float[4];
        float[] v = new float[4];
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        int[] base = quad.getVertices();
        Vec3[] position = new Vec3[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            position[vertex] = position(base, vertex);
            // U and V are normalised to 0..1 within the source sprite, so the face's texture
            // window is known independent of where the sprite sits on the atlas.
            u[vertex] = (Float.intBitsToFloat(base[vertex * 8 + 4]) - quad.getSprite().getU0())
                    / (quad.getSprite().getU1() - quad.getSprite().getU0());
            v[vertex] = (Float.intBitsToFloat(base[vertex * 8 + 5]) - quad.getSprite().getV0())
                    / (quad.getSprite().getV1() - quad.getSprite().getV0());
            minU = Math.min(minU, u[vertex]);
            maxU = Math.max(maxU, u[vertex]);
            minV = Math.min(minV, v[vertex]);
            maxV = Math.max(maxV, v[vertex]);
        }
        // A texture window with no area cannot be split, so such a quad is returned unchanged.
        if (maxU <= minU || maxV <= minV) {
            return List.of(quad);
        }

        for (Patch patch : layout) {
            var sprite = patch.sprite == null
                    ? sprite(target)
                    : Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(patch.sprite);
            // Each patch starts from a copy of the original vertex data, so the ints not rewritten
            // below keep their original values.
            int[] vertices = base.clone();
            for (int vertex = 0; vertex < 4; vertex++) {
                // Each vertex is classed as a left or right and a top or bottom corner by its
                // midpoint, then takes the matching edge of the patch's face region scaled to
                // 0..1.
                boolean rightEdge = u[vertex] > (minU + maxU) / 2.0F;
                boolean bottomEdge = v[vertex] > (minV + maxV) / 2.0F;
                float patchU = (rightEdge ? patch.face.maxU : patch.face.minU) / 16.0F;
                float patchV = (bottomEdge ? patch.face.maxV : patch.face.minV) / 16.0F;
                // Bilinear interpolation of the original corner positions.
                double x = 0.0D, y = 0.0D, z = 0.0D;
                // The four corner weights sum to one; for example a patch corner at (0.5, 0.5)
                // weights every original corner by 0.25 and lands the vertex at the face centre.
                for (int source = 0; source < 4; source++) {
                    boolean sourceRight = u[source] > (minU + maxU) / 2.0F;
                    boolean sourceBottom = v[source] > (minV + maxV) / 2.0F;
                    float weight = (sourceRight ? patchU : 1.0F - patchU) * (sourceBottom ? patchV : 1.0F - patchV);
                    x += position[source].x * weight;
                    y += position[source].y * weight;
                    z += position[source].z * weight;
                }
                vertices[vertex * 8] = Float.floatToRawIntBits((float) x);
                vertices[vertex * 8 + 1] = Float.floatToRawIntBits((float) y);
                vertices[vertex * 8 + 2] = Float.floatToRawIntBits((float) z);
                // The vertex's normalised U is spread across the patch's atlas region and then
                // mapped into the sprite; for example region 8 to 16 with u equal to 1 gives 16 /
                // 16 = 1, the sprite's right edge.
                vertices[vertex * 8 + 4] = Float.floatToRawIntBits(sprite.getU(
                        (patch.atlas.minU + (patch.atlas.maxU - patch.atlas.minU) * u[vertex]) / 16.0F));
                vertices[vertex * 8 + 5] = Float.floatToRawIntBits(sprite.getV(
                        (patch.atlas.minV + (patch.atlas.maxV - patch.atlas.minV) * v[vertex]) / 16.0F));
            }
            // Each patch becomes a new quad that keeps the original tint, direction, shading and
            // ambient occlusion but uses the patch's sprite.
            result.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), sprite,
                    quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return result;
    }

    /**
     * A rectangle in 0 to 16 texture units; the constructor rejects anything outside that range or
     * with zero or negative size.
     */
    public record Region(float minU, float minV, float maxU, float maxV) {
        public static final Region FULL = new Region(0, 0, 16, 16);

        public Region {
            if (!(minU >= 0 && minV >= 0 && maxU <= 16 && maxV <= 16 && maxU > minU && maxV > minV)) {
                throw new IllegalArgumentException("Texture regions must fit within zero-to-sixteen UV bounds");
            }
        }

        /**
         * Converts cell coordinates on a sheet of sheetWidth by sheetHeight cells into 0 to 16
         * units; for example x 2 and width 1 on an 8-wide sheet give U 4 to 6.
         */
        public static Region pixels(int x, int y, int width, int height, int sheetWidth, int sheetHeight) {
            if (sheetWidth <= 0 || sheetHeight <= 0) {
                throw new IllegalArgumentException("Atlas dimensions must be positive");
            }
            return new Region(x * 16.0F / sheetWidth, y * 16.0F / sheetHeight,
                    (x + width) * 16.0F / sheetWidth, (y + height) * 16.0F / sheetHeight);
        }
    }

    /**
     * face is the part of the quad's surface to cover and atlas is the texture area drawn there; a
     * null sprite makes mapQuad use the target sprite.
     */
    public record Patch(Region face, Region atlas, @Nullable ResourceLocation sprite) {
        public Patch {
            Objects.requireNonNull(face, "face");
            Objects.requireNonNull(atlas, "atlas");
        }

        public Patch(Region face, Region atlas) {
            this(face, atlas, null);
        }
    }
}
