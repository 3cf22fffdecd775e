/*
 * Replaces the girder partial model chosen for an anchor when the anchor's persistent data names a
 * girder style that MyTrackModels maps to a model. Otherwise the original partialForAnchor runs
 * unchanged.
 */
package top.weldetix.coasterssimulatedextratypes.mixin;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.silvergold.simulatedcoasters.client.track.CoasterTrackAnchorGirderModel;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;

@Mixin(value = CoasterTrackAnchorGirderModel.class, remap = false)
public class CoasterTrackAnchorGirderModelMixin {

    /**
     * Runs at the head of the static lookup. It returns early and lets the original run on a null
     * level or position, a non-anchor block entity, a null mapped model or any thrown error.
     */
    @Inject(method = "partialForAnchor", at = @At("HEAD"), cancellable = true)
    private static void onPartialForAnchor(Level level, BlockPos anchorPos, CallbackInfoReturnable<PartialModel> cir) {

        if (level == null || anchorPos == null) {
            return;
        }

        BlockEntity be = level.getBlockEntity(anchorPos);

        if (be instanceof CoasterAnchorpointBlockEntity anchor) {

            try {
                CompoundTag rootTag = anchor.getPersistentData();

                if (rootTag != null) {
                    String girderStyle = MyTrackModels.getGirderStyleFromTag(rootTag);

                    PartialModel customGirder = MyTrackModels.getGirderModelForStyle(girderStyle);

                    if (customGirder != null) {
                        cir.setReturnValue(customGirder);
                    }
                }

            } catch (Throwable e) {
            }
        }
    }
}
