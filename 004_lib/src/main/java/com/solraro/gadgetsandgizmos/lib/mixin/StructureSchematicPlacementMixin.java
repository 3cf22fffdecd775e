/*
 * Wraps every StructureTemplate.placeInWorld call so that the whole placement runs inside a
 * SchematicPlacementScope. The scope opens before the original placement runs and
 * try-with-resources closes it on both return and exception, so anything that checks the scope
 * sees it open only during this one placement.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicPlacementScope;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(StructureTemplate.class)
public abstract class StructureSchematicPlacementMixin {
    @WrapMethod(method = "placeInWorld")
    private boolean gadgetsngizmos$placeCopy(
            ServerLevelAccessor level,
            BlockPos offset,
            BlockPos pos,
            StructurePlaceSettings settings,
            RandomSource random,
            int flags,
            Operation<Boolean> original
    ) {
        try (SchematicPlacementScope scope = SchematicPlacementScope.enter()) {
            return original.call(level, offset, pos, settings, random, flags);
        }
    }
}
