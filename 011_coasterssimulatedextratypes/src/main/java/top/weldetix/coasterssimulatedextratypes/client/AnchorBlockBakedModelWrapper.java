/*
 * Replaces a block's quads with a per-anchor custom model, turned to the block's facing, whenever
 * the model data carries an anchorpoint block entity. getQuads reads the anchor from ModelData and
 * checks its style flags, returning no quads at all for a hidden anchor. Otherwise it asks
 * MyTrackModels for a custom model and passes that model's quads through getFacing and
 * transformQuads, which rotate them about the block centre. Every case without an anchor or a
 * custom model falls through to the wrapped original model.
 */
package top.weldetix.coasterssimulatedextratypes.client;

import com.mojang.math.Transformation;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;

public class AnchorBlockBakedModelWrapper extends BakedModelWrapper<BakedModel> {
    public AnchorBlockBakedModelWrapper(BakedModel originalModel) {
        super(originalModel);
    }

    /**
     * Returns false so the block is drawn from the quads that getQuads supplies rather than by a
     * special renderer.
     */
    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    /**
     * Ambient occlusion is switched off for every quad this wrapper supplies, whether custom or
     * original.
     */
    @Override
    public boolean useAmbientOcclusion() {
        return false;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData extraData, @Nullable RenderType renderType) {
        // The anchor is only available when the model data was filled under ANCHOR_MODEL_PROP;
        // without it the original model is used.
        if (extraData != null && extraData.has(MyTrackModels.ANCHOR_MODEL_PROP)) {
            CoasterAnchorpointBlockEntity anchor = extraData.get(MyTrackModels.ANCHOR_MODEL_PROP);
            if (anchor != null) {
                CompoundTag tag = anchor.getPersistentData();
                // Style flags may sit in a nested "AnchorStyleConfig" compound; when that key is
                // missing the root persistent tag is read instead.
                tag = tag.contains("AnchorStyleConfig") ? tag.getCompound("AnchorStyleConfig") : tag;

                // Either flag yields an empty list for every side and render type, so nothing of
                // the block is drawn.
                if (tag.getBoolean("Hidden") || tag.getBoolean("Invisible")) {
                    return Collections.emptyList();
                }

                BakedModel customModel = MyTrackModels.getCustomAnchorModel(anchor);
                if (customModel != null) {
                    // The same side, random and render type go to the custom model, so face
                    // culling and render-type filtering stay with that model.
                    List<BakedQuad> baseQuads = customModel.getQuads(state, side, rand, extraData, renderType);
                    Direction facing = getFacing(state);
                    // UP is the model's own orientation and needs no rotation; an empty list is
                    // also returned as is.
                    if (facing != Direction.UP && !baseQuads.isEmpty()) {
                        return transformQuads(baseQuads, facing);
                    }
                    return baseQuads;
                }
            }
        }
        return originalModel.getQuads(state, side, rand, extraData, renderType);
    }

    /**
     * Takes the first property whose value type is Direction; a null state or a state without such
     * a property counts as UP, which leaves the quads unrotated.
     */
    private Direction getFacing(@Nullable BlockState state) {
        if (state == null) return Direction.UP;
        for (Property<?> prop : state.getProperties()) {
            if (prop.getValueClass() == Direction.class) {
                return (Direction) state.getValue(prop);
            }
        }
        return Direction.UP;
    }

    /**
     * One transformer is built for the facing and each quad is processed through it into a new
     * list of the same size and order.
     */
    private List<BakedQuad> transformQuads(List<BakedQuad> originalQuads, Direction facing) {
        Transformation transformation = getTransformationForFacing(facing);
        IQuadTransformer transformer = QuadTransformers.applying(transformation);
        List<BakedQuad> transformedQuads = new ArrayList<>(originalQuads.size());
        for (BakedQuad quad : originalQuads) {
            transformedQuads.add(transformer.process(quad));
        }
        return transformedQuads;
    }

    /**
     * Each facing other than UP turns the model's up axis toward that direction: for NORTH the Z
     * rotation acts first, so +Y becomes -Y, and the X rotation then turns that into -Z, which is
     * north.
     */
    private Transformation getTransformationForFacing(Direction facing) {
        Quaternionf rotation = new Quaternionf();

        switch (facing) {
            case NORTH:
                rotation.rotateX((float) Math.toRadians(90));
                rotation.rotateZ((float) Math.toRadians(180));
                break;
            case SOUTH:
                rotation.rotateX((float) Math.toRadians(90));
                break;
            case WEST:
                rotation.rotateX((float) Math.toRadians(90));
                rotation.rotateZ((float) Math.toRadians(90));
                break;
            case EAST:
                rotation.rotateX((float) Math.toRadians(90));
                rotation.rotateZ((float) Math.toRadians(270));
                break;
            case DOWN:
                rotation.rotateX((float) Math.toRadians(180));
                break;
            case UP:
            default:
                break;
        }

        // Moving to the block centre, rotating and moving back pivots the rotation on (0.5, 0.5,
        // 0.5) instead of the corner; under SOUTH the top-centre point (0.5, 1, 0.5) ends at (0.5,
        // 0.5, 1).
        Matrix4f matrix = new Matrix4f()
                .translate(0.5f, 0.5f, 0.5f)
                .rotate(rotation)
                .translate(-0.5f, -0.5f, -0.5f);

        return new Transformation(matrix);
    }
}
