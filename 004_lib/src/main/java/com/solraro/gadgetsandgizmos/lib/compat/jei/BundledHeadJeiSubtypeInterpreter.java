/*
 * Gives JEI the bundled head texture as the subtype key, so each texture gets its own entry.
 */
package com.solraro.gadgetsandgizmos.lib.compat.jei;

import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Separates vanilla player heads by their bundled supporter texture. Stacks without an embedded texture yield no
 * subtype data.
 */
public final class BundledHeadJeiSubtypeInterpreter implements ISubtypeInterpreter<ItemStack> {
    @Override
    public @Nullable Object getSubtypeData(ItemStack stack, UidContext ctx) {
        // A null result means no subtype data, so plain heads stay one entry.
        return BundledSupporterHeadStack.texture(stack);
    }

    @Override
    public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext ctx) {
        ResourceLocation texture = BundledSupporterHeadStack.texture(stack);
        // Heads without a texture share the empty legacy string.
        return texture == null ? "" : texture.toString();
    }
}
