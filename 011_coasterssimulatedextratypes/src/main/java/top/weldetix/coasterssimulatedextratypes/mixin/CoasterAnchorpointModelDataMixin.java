package top.weldetix.coasterssimulatedextratypes.mixin;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;

/**
 * Adds getModelData to the anchor so its baked model can reach the block entity through
 * ANCHOR_MODEL_PROP.
 */
@Mixin(
        value = CoasterAnchorpointBlockEntity.class,
        remap = false
)
public abstract class CoasterAnchorpointModelDataMixin extends BlockEntity {

    // Dummy constructor required by mixin to extend BlockEntity properly.
    // This constructor is never actually called at runtime.
    private CoasterAnchorpointModelDataMixin() {
        super(null, null, null);
    }

    /**
     * Overrides getModelData() to expose this anchor block entity through ANCHOR_MODEL_PROP.
     */
    public ModelData getModelData() {
        // Builds a new ModelData on every call, and nothing is cached.
        return ModelData.builder()
                .with(MyTrackModels.ANCHOR_MODEL_PROP, (CoasterAnchorpointBlockEntity) (Object) this)
                .build();
    }
}
