/*
 * Adds bearing attachment state to every Create SmartBlockEntity's save and sync data and drives
 * its lifecycle. write stores the state under the GadgetsNGizmosBearing key and read restores it
 * into the persistent data. tick forwards each tick to BearingAttachments, and invalidate releases
 * the attachment before the block entity's own teardown.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.kinetics.BearingAttachments;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class BearingAttachmentStateMixin {
    @Inject(method = "write", at = @At("TAIL"))
    private void gadgetsngizmos$write(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket, CallbackInfo ci) {
        // Writes for supported block entities and also for any that already carry the key, so
        // existing state keeps being saved; the copy keeps later edits to the live tag out of the
        // written one.
        BlockEntity target = (BlockEntity) (Object) this; if (BearingAttachments.supported(target) || target.getPersistentData().contains("GadgetsNGizmosBearing")) tag.put("GadgetsNGizmosBearing", BearingAttachments.state(target).copy());
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void gadgetsngizmos$read(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket, CallbackInfo ci) {
        // The anchored flag is sampled before the tag is applied so a change can be detected
        // afterwards.
        BlockEntity target = (BlockEntity) (Object) this; boolean anchored = BearingAttachments.linkAnchored(target);
        // A tag without the key leaves the existing persistent data untouched.
        if (tag.contains("GadgetsNGizmosBearing")) target.getPersistentData().put("GadgetsNGizmosBearing", tag.getCompound("GadgetsNGizmosBearing").copy());
        // Only on a client sync where the anchored flag flipped does it request model data and a
        // full block update so the new look is rendered; this is skipped when no level is set.
        if (clientPacket && anchored != BearingAttachments.linkAnchored(target) && target.getLevel() != null) { target.requestModelDataUpdate(); target.getLevel().sendBlockUpdated(target.getBlockPos(), target.getBlockState(), target.getBlockState(), Block.UPDATE_ALL); }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void gadgetsngizmos$tick(CallbackInfo ci) { BearingAttachments.tick((BlockEntity) (Object) this); }

    @Inject(method = "invalidate", at = @At("HEAD"))
    private void gadgetsngizmos$release(CallbackInfo ci) { BearingAttachments.release((BlockEntity) (Object) this); }
}
