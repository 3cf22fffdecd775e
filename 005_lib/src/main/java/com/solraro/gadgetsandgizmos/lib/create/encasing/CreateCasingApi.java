/*
 * Resolves a casing appearance id, as kept by CasingAppearance, to the casing block it names.
 */
package com.solraro.gadgetsandgizmos.lib.create.encasing;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

public final class CreateCasingApi {
    private CreateCasingApi() {
    }

    /** The registered block the id names, or null for a null id, an unknown id or air. */
    @Nullable
    public static Block resolveCasingAppearance(@Nullable final ResourceLocation id) {
        if (id == null) {
            return null;
        }
        final Block block = BuiltInRegistries.BLOCK.get(id);
        return block == null || block == Blocks.AIR ? null : block;
    }
}
