/*
 * Lets schematic capture substitute prepared data for a block entity's saved tag. At the start of
 * BlockEntity.saveWithId it asks SchematicSnapshotScope for data tied to this exact instance and,
 * if there is some, returns that tag in place of normal serialization.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotScope;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntity.class)
public abstract class BlockEntitySchematicSnapshotMixin {
	@Inject(method = "saveWithId", at = @At("HEAD"), cancellable = true)
	private void gadgetsngizmos$schematicSnapshot(final HolderLookup.Provider registries,
			final CallbackInfoReturnable<CompoundTag> info) {
		final var data = SchematicSnapshotScope.data((BlockEntity)(Object)this);
		// setReturnValue on a cancellable HEAD inject skips the original method, and a null lookup
		// leaves ordinary saving untouched.
		if (data != null) info.setReturnValue(data);
	}
}
