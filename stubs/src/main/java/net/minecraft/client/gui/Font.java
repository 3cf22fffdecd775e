// Stand-in for Minecraft client: the text renderer (the stand-in measures 6 px per char), written from this project's calls; not the real API.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    private final net.minecraft.client.StringSplitter splitter = new net.minecraft.client.StringSplitter();

    public net.minecraft.client.StringSplitter getSplitter() {
        return splitter;
    }

    /** The longest start of the text that fits the width. */
    public net.minecraft.network.chat.FormattedText substrByWidth(net.minecraft.network.chat.FormattedText text, int maxWidth) {
        return net.minecraft.network.chat.FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }

    public int width(net.minecraft.network.chat.FormattedText text) {
        return width(text.getString());
    }

    public int width(net.minecraft.network.chat.Component text) {
        return width(text.getString());
    }

    public int width(net.minecraft.util.FormattedCharSequence text) {
        return width(net.minecraft.util.FormattedCharSequence.plain(text));
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / 6));
        return text.substring(0, chars);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / 6));
        return tail ? text.substring(text.length() - chars) : text.substring(0, chars);
    }

    /** Word-wraps the text to lines no wider than the width (a word longer than a line is cut); newlines break lines. */
    public java.util.List<net.minecraft.util.FormattedCharSequence> split(net.minecraft.network.chat.Component text, int maxWidth) {
        // Every line takes the root component's style, so the styles of sibling parts are lost,
        // and widths count 6 px per character; Minecraft's split measures real glyph widths and
        // keeps each part's own style.
        net.minecraft.network.chat.Style style = text.getStyle();
        int perLine = Math.max(1, maxWidth / 6);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                    }
                    lines.add(net.minecraft.util.FormattedCharSequence.forward(word.substring(0, perLine), style));
                    word = word.substring(perLine);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(net.minecraft.util.FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
    /** How batched text meets the depth buffer. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** Queues the text's glyph quads into the buffers (plain: nothing is drawn); returns the x after the text. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public int drawInBatch(net.minecraft.util.FormattedCharSequence text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }
    private final java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.gui.font.FontSet> fonts;
    private final boolean filterFishyGlyphs;

    public Font() {
        this(id -> new net.minecraft.client.gui.font.FontSet(id), false);
    }

    public Font(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.gui.font.FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
    }

    private net.minecraft.client.gui.font.FontSet getFontSet(net.minecraft.resources.ResourceLocation id) {
        return fonts.apply(id);
    }
}
