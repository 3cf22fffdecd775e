// Stand-in for Minecraft client: measures and splits text by width (the stand-in measures 6 px per char), written from this project's calls; not the real API.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    public float stringWidth(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    /** The style of the character at the width, or null past the end. */
    public Style componentStyleAtWidth(FormattedText text, int width) {
        if (width < 0 || width >= stringWidth(text)) {
            return null;
        }
        return text instanceof Component component ? component.getStyle() : Style.EMPTY;
    }

    /** The style of the code point at the width, or null past the end. */
    public Style componentStyleAtWidth(net.minecraft.util.FormattedCharSequence text, int width) {
        Style[] found = {null};
        int[] left = {width};
        text.accept((index, style, codePoint) -> {
            left[0] -= 6;
            if (left[0] < 0) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return width < 0 ? null : found[0];
    }

    /** Word-wraps the text to the width (newlines break lines). */
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        new net.minecraft.client.gui.Font().split(Component.literal(text.getString()), width).forEach(
            line -> lines.add(FormattedText.of(net.minecraft.util.FormattedCharSequence.plain(line))));
        return lines;
    }
    public List<FormattedText> splitLines(String text, int width, Style style) {
        return splitLines(FormattedText.of(text), width, style);
    }
}
