/*
 * Wraps Create's BlockHelper.placeSchematicBlock so that each schematic block placement runs
 * inside a SchematicPlacementScope. Try-with-resources opens the scope before the original call
 * and closes it afterward, even when placement throws, so the scope is active for one placement
 * only.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicPlacementScope;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockHelper.class)
public abstract class CreateSchematicPlacementMixin {
    @WrapMethod(method = "placeSchematicBlock")
    private static void gadgetsngizmos$placeCopy(
            Level level,
            BlockState state,
            BlockPos pos,
            ItemStack itemStack,
            CompoundTag compoundTag,
            Operation<Void> original
    ) {
        try (var scope = SchematicPlacementScope.enter()) {
            original.call(level, state, pos, itemStack, compoundTag);
        }
    }
}
