/*
 * Builds literal text components with a named font style applied, either truncated or wrapped to a
 * pixel width.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class StyledText {
    private StyledText() { }

    public static MutableComponent literal(String text, String fontStyle) {
        // Trims, lowercases and joins words with underscores, so " Bold-Italic " becomes
        // "bold_italic"; unknown ids, including "regular", leave the style unchanged.
        String styleId = fontStyle == null ? "regular"
            : fontStyle.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return Component.literal(text == null ? "" : text).withStyle((Style style) -> switch (styleId) {
            case "italic" -> style.withItalic(true);
            case "bold_italic" -> style.withBold(true).withItalic(true);
            case "bold" -> style.withBold(true);
            case "underline" -> style.withUnderlined(true);
            case "strikethrough" -> style.withStrikethrough(true);
            case "obfuscated" -> style.withObfuscated(true);
            default -> style;
        });
    }

    public static Component fit(Font font, String text, String fontStyle, int availableWidth) {
        MutableComponent full = literal(text, fontStyle);
        // A width of zero or less yields empty text that still carries the style.
        if (availableWidth <= 0) return literal("", fontStyle);
        if (font.width(full) <= availableWidth) return full;
        // The truncated part is rebuilt as a single literal carrying the full text's style.
        return Component.literal(font.substrByWidth(full, availableWidth).getString()).setStyle(full.getStyle());
    }

    public static List<Component> wrap(Font font, String text, String fontStyle, int availableWidth) {
        if (availableWidth <= 0) return List.of();
        MutableComponent full = literal(text, fontStyle);
        // Each wrapped line is flattened to a plain string and re-styled with the same style.
        return font.getSplitter().splitLines(full, availableWidth, full.getStyle()).stream()
            .map(line -> (Component) Component.literal(line.getString()).setStyle(full.getStyle()))
            .toList();
    }
}
