/*
 * Gives access to a Font's font set lookup by id and to its filterFishyGlyphs flag, which the text
 * shadow mixin uses to measure glyph advances.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface GuiFontAccess {
    @Invoker("getFontSet")
    FontSet gadgetsngizmos$fontSet(ResourceLocation id);

    @Accessor("filterFishyGlyphs")
    boolean gadgetsngizmos$filterGlyphs();
}
