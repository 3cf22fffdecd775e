package top.weldetix.coasterssimulatedextratypes.mixin;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks loadAdditional on every block entity but acts only on coaster anchors.
 */
@Mixin(BlockEntity.class)
public abstract class BlockEntityLoadMixin {

    // Runs after loadAdditional; only acts on the client side
    @Inject(method = "loadAdditional", at = @At("TAIL"), remap = true)
    private void onClientDataLoaded(CompoundTag tag, HolderLookup.Provider lookupProvider, CallbackInfo ci) {
        // Check if this is the coaster anchor block entity
        if ((Object) this instanceof CoasterAnchorpointBlockEntity) {
            CoasterAnchorpointBlockEntity self = (CoasterAnchorpointBlockEntity) (Object) this;

            // Do nothing if not on client side
            Level level = self.getLevel();
            // Does nothing without a level and does nothing on the server, where there is no model
            // to refresh.
            if (level == null || !level.isClientSide()) return;

            // Trigger model update and send update
            self.requestModelDataUpdate();

            BlockPos pos = self.getBlockPos();
            BlockState state = self.getBlockState();

            // Old and new state are the same. The call marks the block for client re-render so the
            // freshly loaded model data is used. Flag 3 combines neighbour and client updates.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
}
