// Stand-in for Minecraft: the formatting of a chat text, written from this project's calls; not the real API.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(List.of());
    private final List<ChatFormatting> formats;

    private Style(List<ChatFormatting> formats) {
        this.formats = List.copyOf(formats);
    }

    /**
     * Unlike Minecraft's applyFormats, the new style keeps no font, colour or click event. A
     * colour formatting such as RED is only added to the list and is not turned into the text
     * colour.
     */
    public Style applyFormats(ChatFormatting... formatting) {
        List<ChatFormatting> out = new ArrayList<>(formats);
        Collections.addAll(out, formatting);
        return new Style(out);
    }

    public static final net.minecraft.resources.ResourceLocation DEFAULT_FONT = net.minecraft.resources.ResourceLocation.withDefaultNamespace("default");
    private net.minecraft.resources.ResourceLocation font = DEFAULT_FONT;

    private Style with(ChatFormatting format, boolean on) {
        List<ChatFormatting> out = new ArrayList<>(formats);
        out.remove(format);
        if (on) {
            out.add(format);
        }
        Style style = new Style(out);
        style.font = font;
        style.color = color;
        return style;
    }

    public Style withBold(boolean bold) {
        return with(ChatFormatting.BOLD, bold);
    }

    public Style withItalic(boolean italic) {
        return with(ChatFormatting.ITALIC, italic);
    }

    public Style withStrikethrough(boolean strikethrough) {
        return with(ChatFormatting.STRIKETHROUGH, strikethrough);
    }

    public Style withUnderlined(boolean underlined) {
        return with(ChatFormatting.UNDERLINE, underlined);
    }

    public Style withFont(net.minecraft.resources.ResourceLocation font) {
        Style style = new Style(formats);
        style.font = font;
        style.color = color;
        return style;
    }

    public net.minecraft.resources.ResourceLocation getFont() {
        return font;
    }

    public boolean isBold() {
        return formats.contains(ChatFormatting.BOLD);
    }

    public boolean isItalic() {
        return formats.contains(ChatFormatting.ITALIC);
    }

    private ClickEvent clickEvent;

    public Style withClickEvent(ClickEvent event) {
        Style style = new Style(formats);
        style.font = font;
        style.clickEvent = event;
        return style;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public List<ChatFormatting> formats() {
        return formats;
    }

    /**
     * Only the formats are checked, so a style with just a colour, font or click event counts as
     * empty here; in Minecraft it does not.
     */
    public boolean isEmpty() {
        return formats.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.formats.equals(formats) && s.font.equals(font) && java.util.Objects.equals(s.color, color);
    }

    @Override
    public int hashCode() {
        return formats.hashCode();
    }

    private Integer color;

    /** The style with a text colour (0xRRGGBB). */
    public Style withColor(int rgb) {
        Style style = new Style(formats);
        style.font = font;
        style.color = rgb & 0xFFFFFF;
        return style;
    }

    public Style withColor(TextColor color) {
        return color == null ? this : withColor(color.getValue());
    }

    /** The text colour, or null when the style sets none. */
    public TextColor getColor() {
        return color == null ? null : TextColor.fromRgb(color);
    }

    /** The colour (0xRRGGBB), or null when the style sets none. */
    public Integer colorValue() {
        return color;
    }

    public Style withObfuscated(boolean obfuscated) {
        return with(ChatFormatting.OBFUSCATED, obfuscated);
    }
}
