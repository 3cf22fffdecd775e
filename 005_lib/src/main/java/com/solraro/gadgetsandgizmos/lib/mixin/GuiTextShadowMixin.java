/*
 * Skips the drop-shadow glyphs of text whose colour GuiTextShadows.shouldShadow rejects, while
 * GuiTextShadows is active for the current screen. The cursor keeps advancing as if the glyph had
 * been drawn.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextShadows;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.gui.Font$StringRenderOutput")
public abstract class GuiTextShadowMixin {
    @Shadow
    @Final
    private boolean dropShadow;

    @Shadow
    @Final
    private float r;

    @Shadow
    @Final
    private float g;

    @Shadow
    @Final
    private float b;

    // Outer Font instance of the inner render output class
    @Shadow
    @Final
    private Font this$0;

    @Shadow
    private float x;

    @Inject(method = "accept", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$darkText(int idx, Style style, int codePoint, CallbackInfoReturnable<Boolean> cir) {
        // Outputs without dropShadow are left untouched, as is every screen where GuiTextShadows
        // is inactive.
        if (!dropShadow || !GuiTextShadows.isActive(Minecraft.getInstance().screen)) return;

        // Shadow colours are dimmed to a quarter, so scale back up to recover the text colour
        int color = style.getColor() == null
                ? Math.round(r * 1020f) << 16 | Math.round(g * 1020f) << 8 | Math.round(b * 1020f)
                : style.getColor().getValue();
        if (GuiTextShadows.shouldShadow(color)) return;

        GuiFontAccess access = (GuiFontAccess) this$0;
        // The cursor moves by the glyph's advance, widened for bold, so the following shadow
        // glyphs stay aligned with their text.
        x += access.gadgetsngizmos$fontSet(style.getFont())
                .getGlyphInfo(codePoint, access.gadgetsngizmos$filterGlyphs())
                .getAdvance(style.isBold());
        // Returning true cancels drawing this glyph while letting the rest of the string continue.
        cir.setReturnValue(true);
    }
}
