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
}
