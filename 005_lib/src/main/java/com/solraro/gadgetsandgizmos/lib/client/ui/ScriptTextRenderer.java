/*
 * Connects ScriptTextLayout to Minecraft font widths: layout measures each code point through the
 * font's splitter, and drawSpan draws part of that line at the laid-out x positions, without
 * drawing tab characters.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTextLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Applies a {@link ScriptTextLayout} to Minecraft's font metrics. */
public final class ScriptTextRenderer {
    private ScriptTextRenderer() {
    }

    public static ScriptTextLayout.Line layout(Font font, String text) {
        return ScriptTextLayout.fractionalLine(text,
            codePoint -> font.getSplitter().stringWidth(Character.toString(codePoint)));
    }

    /**
     * start and end are clamped into the text, so start -3 and end 99 on a 10-character line draw
     * characters 0 to 10. Each run between tabs is drawn at exactX of its first character, so tab
     * width comes from the layout, not the font.
     */
    public static void drawSpan(
        GuiGraphics graphics,
        Font font,
        ScriptTextLayout.Line layout,
        int start,
        int end,
        float x,
        float y,
        int color
    ) {
        String text = layout.text();
        start = Math.clamp(start, 0, text.length());
        end = Math.clamp(end, start, text.length());
        int segmentStart = start;
        // Tabs are skipped; each segment is placed at its laid-out position.
        while (segmentStart < end) {
            if (text.charAt(segmentStart) == '\t') {
                segmentStart++;
                continue;
            }
            int tab = text.indexOf('\t', segmentStart);
            int segmentEnd = tab < 0 ? end : Math.min(end, tab);
            graphics.drawString(
                font,
                text.substring(segmentStart, segmentEnd),
                x + (float) layout.exactX(segmentStart),
                y,
                color,
                false
            );
            segmentStart = segmentEnd;
        }
    }
}
