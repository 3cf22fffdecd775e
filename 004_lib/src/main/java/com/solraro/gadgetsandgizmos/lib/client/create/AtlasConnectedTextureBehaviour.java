/*
 * Splits each connected-texture quad into patches, each sampling a sub-rectangle of an atlas
 * sprite, for flat panels that span many blocks. The parent facing behaviour resolves the
 * connection mask. The supplied PatchProvider turns the state, face and mask into a list of
 * patches. mapQuad reads the source quad's corner positions and UVs once, then builds one quad per
 * patch that covers only the patch's face region and samples its atlas region. Orientation only
 * changes the up direction used for top and bottom faces.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.model.BakedQuadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Connected textures for wide flat panel atlases.
 */
public final class AtlasConnectedTextureBehaviour extends FacingConnectedTextureBehaviour
        implements ConnectedTextureQuadMapper {

    /**
     * UV area inside the current block face.
     *
     * @param minU lower U bound from zero to sixteen
     * @param minV lower V bound from zero to sixteen
     * @param maxU upper U bound from zero to sixteen
     * @param maxV upper V bound from zero to sixteen
     */
    public record Region(float minU, float minV, float maxU, float maxV) {

        /**
         * Face-sized region that preserves standard connected texture mapping.
         */
        public static final Region FULL = new Region(0, 0, 16, 16);

        /**
         * Rejects bounds outside zero to sixteen and any empty or inverted area. NaN values also
         * fail, because every comparison with NaN is false, so a region always has positive width
         * and height.
         */
        public Region {
            if (!(minU >= 0 && minV >= 0 && maxU <= 16 && maxV <= 16 && maxU > minU && maxV > minV)) {
                throw new IllegalArgumentException("Texture regions must fit within zero-to-sixteen UV bounds");
            }
        }

        /**
         * Converts a pixel rectangle to Create block-model UV coordinates.
         *
         * @param x left atlas pixel
         * @param y top atlas pixel
         * @param width atlas pixel width
         * @param height atlas pixel height
         * @param atlasWidth texture width
         * @param atlasHeight texture height
         * @return matching UV region
         */
        public static Region pixels(int x, int y, int width, int height, int atlasWidth, int atlasHeight) {
            // Scales each pixel edge by sixteen over the atlas size. For example, x 16, y 0, width
            // 16 and height 16 on a 64 by 32 atlas gives Region(4, 0, 8, 8). A zero or negative
            // width or height, or a rectangle past the atlas edge, is rejected by the Region
            // constructor instead.
            if (atlasWidth <= 0 || atlasHeight <= 0) {
                throw new IllegalArgumentException("Atlas dimensions must be positive");
            }
            return new Region(x * 16f / atlasWidth, y * 16f / atlasHeight,
                    (x + width) * 16f / atlasWidth, (y + height) * 16f / atlasHeight);
        }
    }

    /**
     * One quad fragment sampled from the atlas.
     *
     * @param face where the fragment appears within the current plane
     * @param atlas source UV rectangle sampled by the fragment
     * @param sprite replacement sprite, or null for the behaviour fallback
     */
    public record Patch(Region face, Region atlas, @Nullable ResourceLocation sprite) {

        /**
         * Face and atlas regions are required; only the sprite may be null.
         */
        public Patch {
            Objects.requireNonNull(face, "face");
            Objects.requireNonNull(atlas, "atlas");
        }

        /**
         * A null sprite makes mapQuad sample the shift's target sprite.
         */
        public Patch(Region face, Region atlas) {
            this(face, atlas, null);
        }
    }

    /**
     * Sprite selection for one connection mask.
     */
    @FunctionalInterface
    public interface PatchProvider {

        /**
         * Returns face patches for Create's connection mask.
         *
         * @param state current block state
         * @param face current quad face
         * @param connections Create connection mask
         * @return rendered face patches
         */
        List<Patch> patches(BlockState state, Direction face, int connections);
    }

    /**
     * Chooses the up direction on top and bottom faces. PLANE keeps the parent's facing-based
     * rotation. PERIMETER, for states with a horizontal FACING, uses the clockwise turn of that
     * facing instead.
     */
    public enum Orientation {

        /**
         * Maps across one continuous flat plane.
         */
        PLANE,

        /**
         * Maps one independently seamless strip per exposed face.
         */
        PERIMETER
    }

    private final Orientation orientation;
    /**
     * Called once per mapped quad; the order of its list is the order of the quads mapQuad
     * returns.
     */
    private final PatchProvider patches;

    /**
     * Creates an atlas connected texture behaviour.
     *
     * @param shift original and fallback Create shift
     * @param orientation plane or independent perimeter strips
     * @param patches requested sprite layout provider
     */
    public AtlasConnectedTextureBehaviour(CTSpriteShiftEntry shift, Orientation orientation,
            PatchProvider patches) {
        // The single shift becomes the only entry the parent's getShift can return, matched
        // against the quad's sprite.
        super(shift);
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.patches = Objects.requireNonNull(patches, "patches");
    }

    @Override
    protected Direction getUpDirection(BlockAndTintGetter reader, BlockPos pos, BlockState state,
            Direction face) {
        // Applies only to the up and down faces of states with FACING; for example, FACING north
        // gives east as up. This replaces the parent's rotation rather than adding to it, and
        // every other case falls through to the parent.
        if (orientation == Orientation.PERIMETER && face.getAxis().isVertical() && state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            // Use each right-angle turn consistently around the perimeter.
            return state.getValue(HorizontalDirectionalBlock.FACING).getClockWise();
        }
        return super.getUpDirection(reader, pos, state, face);
    }

    @Override
    public List<BakedQuad> mapQuad(BlockState state, BakedQuad quad, CTSpriteShiftEntry shift, int connections) {
        // A null layout throws. An empty layout makes this return no quads, so the face is not
        // drawn at all.
        var layout = Objects.requireNonNull(this.patches.patches(state, quad.getDirection(), connections), "layout");
        var res = new ArrayList<BakedQuad>(layout.size());

        // u and v hold each corner's UV un-interpolated from the original sprite. The min and max
        // values track the quad's UV extent, so each corner can be classed as left or right and
        // top or bottom against the midpoint.
        var u = new float[4];
        var v = new float[4];
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;

        // Read the source quad before allocating patches.
        var source = quad.getVertices();
        var positions = new Vec3[4];

        for (int i = 0; i < 4; i++) {
            positions[i] = BakedQuadHelper.getXYZ(source, i);
            u[i] = SpriteShiftEntry.getUnInterpolatedU(shift.getOriginal(), BakedQuadHelper.getU(source, i));
            v[i] = SpriteShiftEntry.getUnInterpolatedV(shift.getOriginal(), BakedQuadHelper.getV(source, i));
            minU = Math.min(minU, u[i]);
            maxU = Math.max(maxU, u[i]);
            minV = Math.min(minV, v[i]);
            maxV = Math.max(maxV, v[i]);
        }
        // With no UV extent on an axis, every corner would fall on the same side of the midpoint,
        // so the quad is returned unchanged rather than collapsed.
        if (maxU <= minU || maxV <= minV) {
            return List.of(quad);
        }

        for (var patch : layout) {
            // Patches without a sprite use the shift's target; the others are looked up by name in
            // the block atlas.
            TextureAtlasSprite sprite = patch.sprite == null ? shift.getTarget()
                    : Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(patch.sprite);
            // Each patch edits its own copy, so the source array stays intact for the next patch.
            var vertices = source.clone();

            for (int i = 0; i < 4; i++) {
                // The corner's side and row decide which edge of the patch's face region it moves
                // to, as a fraction of the quad.
                int side = u[i] > (minU + maxU) / 2 ? 1 : 0;
                int row = v[i] > (minV + maxV) / 2 ? 1 : 0;
                float faceU = (side == 1 ? patch.face.maxU : patch.face.minU) / 16f;
                float faceV = (row == 1 ? patch.face.maxV : patch.face.minV) / 16f;
                double x = 0, y = 0, z = 0;

                // Blend with this vertex's position in the quad.
                for (int j = 0; j < 4; j++) {
                    boolean jRight = u[j] > (minU + maxU) / 2;
                    boolean jBottom = v[j] > (minV + maxV) / 2;
                    // These are bilinear weights: corner j counts by how close (faceU, faceV) lies
                    // to its side and row. For a left-half patch Region(0, 0, 8, 16), the
                    // top-right corner gets faceU 0.5 and faceV 0, so the two top corners weigh
                    // 0.5 each and the vertex lands in the middle of the top edge. This relies on
                    // the four corners taking four distinct side and row pairs.
                    float weight = (jRight ? faceU : 1 - faceU) * (jBottom ? faceV : 1 - faceV);
                    x += positions[j].x * weight;
                    y += positions[j].y * weight;
                    z += positions[j].z * weight;
                }

                BakedQuadHelper.setXYZ(vertices, i, new Vec3(x, y, z));
                // The U value is the atlas region's lower bound plus its width scaled by the
                // corner's un-interpolated U, divided by 16 because Region bounds run from zero to
                // sixteen.
                BakedQuadHelper.setU(vertices, i, sprite.getU((patch.atlas.minU + (patch.atlas.maxU - patch.atlas.minU) * u[i]) / 16));
                BakedQuadHelper.setV(vertices, i, sprite.getV((patch.atlas.minV + (patch.atlas.maxV - patch.atlas.minV) * v[i]) / 16));
            }
            // Keeps the source quad's tint, direction, shading and ambient occlusion, but uses the
            // patch's sprite.
            res.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), sprite, quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return res;
    }
}
