/*
 * Draws read-only Lua source into a fixed box with a line-number gutter and syntax colours. The
 * source is split into rows, and syntax spans are computed once over the whole text. For each
 * visible row, a running character offset (lineStart) maps the spans' absolute offsets to
 * positions inside that row. The spans must be ordered by start, because the inner loop stops at
 * the first span past the end of the row.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.script.LuaSyntax;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTextLayout;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Read-only Lua code preview with line numbers and syntax coloring. */
public final class CodePreview {
    private CodePreview() {
    }

    /**
     * Keywords, strings and numbers get fixed ARGB colours, comments use the muted colour, and
     * every other kind uses the normal text colour.
     */
    public static int color(LuaSyntax.Kind kind, int text, int muted) {
        return switch (kind) {
            case KEYWORD -> 0xFFC29BFF;
            case STRING -> 0xFFA3D49C;
            case NUMBER -> 0xFFF0BF80;
            case COMMENT -> muted;
            default -> text;
        };
    }

    public static void render(GuiGraphics graphics, Font font, String source, int x, int y, int width, int height,
            int firstLine, int horizontalScroll, HelpModalStyle style) {
        graphics.fill(x, y, x + width, y + height, style.background());
        // The -1 limit keeps trailing empty strings, so a final newline still gives an empty
        // numbered row and each row accounts for exactly one newline.
        String[] lines = source.split("\n", -1);
        List<LuaSyntax.Span> spans = LuaSyntax.spans(source);
        // The gutter is at least 24 px wide and grows to fit the widest line number plus 12 px.
        int gutterWidth = Math.max(24, font.width(Integer.toString(lines.length)) + 12);
        int lineStart = 0;
        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
            for (int rowIndex = 0; rowIndex < lines.length; rowIndex++) {
                String line = lines[rowIndex];
                // Rows are lineHeight + 3 apart, and firstLine scrolls them: with firstLine 2, row
                // index 2 lands 4 px below the top.
                int rowY = y + 4 + (rowIndex - firstLine) * (font.lineHeight + 3);
                // This skips rows starting above the box or whose text would cross its bottom
                // edge. lineStart must still advance, or every later span would land on the wrong
                // columns.
                if (rowY < y || rowY >= y + height - font.lineHeight) {
                    lineStart += line.length() + 1;
                    continue;
                }
                ScriptTextLayout.Line layout = ScriptTextRenderer.layout(font, line);
                graphics.drawString(font, Integer.toString(rowIndex + 1),
                        x + gutterWidth - 7 - font.width(Integer.toString(rowIndex + 1)),
                        rowY, style.muted(), false);
                // horizontalScroll shifts text left, and this inner scissor keeps the shifted text
                // out of the gutter.
                try (GuiPoseScissor textClip = GuiPoseScissor.push(graphics, x + gutterWidth, y, x + width, y + height)) {
                    for (LuaSyntax.Span span : spans) {
                        if (span.end() <= lineStart) {
                            continue;
                        }
                        // Spans are ordered, so the first span starting at or after the row's end
                        // (its newline included) ends the scan for this row.
                        if (span.start() >= lineStart + line.length()) {
                            break;
                        }
                        // This clips the span to the row: span 10..30 over a row starting at 20
                        // with length 5 becomes 20..25, which is drawn as local columns 0..5.
                        int start = Math.max(lineStart, span.start());
                        int end = Math.min(lineStart + line.length(), span.end());
                        ScriptTextRenderer.drawSpan(
                                graphics, font, layout, start - lineStart, end - lineStart,
                                x + gutterWidth - horizontalScroll, rowY,
                                color(span.kind(), style.text(), style.muted()));
                    }
                }
                lineStart += line.length() + 1;
            }
        }
        graphics.renderOutline(x, y, width, height, style.border());
    }
}
