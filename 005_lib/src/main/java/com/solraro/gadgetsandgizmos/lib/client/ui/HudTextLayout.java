/*
 * Computes HUD text layout once and draws it later from the stored result. create clamps the
 * scale, turns the scaled pixel width budget into an unscaled layout width, and wraps the text or
 * fits it to one line through StyledText. It then records the scaled height, with minimumHeight as
 * a floor. draw places each stored line at the same scale and line spacing used for that height,
 * so drawn text matches the reported height.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Layout for HUD text.
 *
 * <p>The layout owns wrapping, scale limits, and minimum content height.</p>
 *
 * @param lines resolved source-order Minecraft text lines
 * @param scale uniform linear text scale; must be positive
 * @param height resolved line-box height, including any explicit expansion
 */
public record HudTextLayout(List<Component> lines, float scale, int height) {
    /** Creates an immutable text-layout record. */
    public HudTextLayout {
        // Copying makes the record immutable and detaches it from the caller's list; List.copyOf
        // rejects a null list or null lines.
        lines = List.copyOf(lines);
    }

    /**
     * Lays out text within a width budget.
     *
     * @param font Minecraft font
     * @param text requested text (null is treated as empty)
     * @param fontStyle font style passed to the styled-text helper
     * @param maximumWidth maximum scaled line width in pixels
     * @param minimumHeight minimum resolved height
     * @param scale requested scale, clamped to a finite positive range
     * @param wrap whether to wrap (false derives one fitted line)
     * @return text layout
     */
    public static HudTextLayout create(Font font, String text, String fontStyle,
            int maximumWidth, int minimumHeight, double scale, boolean wrap) {
        // A non-finite scale falls back to 1, and anything below 0.05 (including zero or
        // negatives) is raised to 0.05 so the division below stays bounded.
        float textScale = (float) (Double.isFinite(scale)
                ? Math.max(0.05, scale) : 1.0D);
        // Use an epsilon only to correct floating-point composition such as
        // 40 px / 0.2 = 199.999..; never admit a real world-space overflow.
        int layoutWidth = Math.max(1, (int) Math.floor(
                maximumWidth / textScale + 0.01D));
        // Null text is laid out as an empty string rather than throwing.
        String token = text == null ? "" : text;
        List<Component> layoutLines = wrap
                ? StyledText.wrap(font, token, fontStyle, layoutWidth)
                : List.of(StyledText.fit(font, token, fontStyle, layoutWidth));
        // Height is the scaled line count rounded up, never below minimumHeight; with a line
        // height of 9, three lines at scale 0.5 give ceil(13.5) = 14.
        return new HudTextLayout(layoutLines, textScale, Math.max(minimumHeight,
                (int) Math.ceil(layoutLines.size() * font.lineHeight
                        * textScale)));
    }

    /**
     * Draws the text at the current widget-local origin.
     *
     * @param surface destination text surface
     * @param font Minecraft font
     * @param color packed ARGB text color
     */
    public void draw(HudWidgetRenderer.Canvas surface, Font font, int color) {
        for (int index = 0; index < lines.size(); index++) {
            Component line = lines.get(index);
            // Lines step by lineHeight times scale with no extra gap, matching the height computed
            // in create.
            surface.text(line, 0.0D, index * font.lineHeight * scale,
                    scale, color);
        }
    }
}
