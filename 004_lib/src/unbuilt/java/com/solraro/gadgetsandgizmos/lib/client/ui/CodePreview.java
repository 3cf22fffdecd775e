/*
 * Renders Lua source as a scrollable, line-numbered panel with syntax colours. The source is
 * tokenized once into spans of absolute character offsets. As lines are walked, a running offset
 * maps each visible line onto the spans that overlap it, and each overlapping piece is drawn in
 * its kind's colour.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.script.LuaSyntax;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class CodePreview {
   private CodePreview() {
   }

   public static int color(LuaSyntax.Kind kind, int textColor, int mutedColor) {
      return switch (kind) {
         case KEYWORD -> -4023297;
         case STRING -> -6040420;
         // Comments reuse the muted colour and unlisted kinds fall back to the plain text colour.
         case COMMENT -> mutedColor;
         case NUMBER -> -999552;
         default -> textColor;
      };
   }

   public static void render(GuiGraphics graphics, Font font, String source, int x, int y, int width, int height, int firstLine, int horizontal, HelpModalStyle style) {
      graphics.fill(x, y, x + width, y + height, style.background());
      // The -1 limit keeps trailing empty lines, so line numbers match the source.
      String[] lines = source.split("\n", -1);
      List<LuaSyntax.Span> spans = LuaSyntax.spans(source);
      int gutterWidth = Math.max(24, font.width(Integer.toString(lines.length)) + 12);
      int offset = 0;

      try (GuiPoseScissor ignored = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
         for(int line = 0; line < lines.length; ++line) {
            String text = lines[line];
            // Each line takes the font height plus 3 pixels; lines before firstLine get negative
            // offsets and fail the visibility test.
            int lineY = y + 4 + (line - firstLine) * (font.lineHeight + 3);
            if (lineY >= y && lineY < y + height - font.lineHeight) {
               graphics.drawString(font, Integer.toString(line + 1), x + gutterWidth - 7 - font.width(Integer.toString(line + 1)), lineY, style.muted(), false);
               // A second scissor keeps horizontally scrolled code out of the gutter.
               try (GuiPoseScissor ignoredText = GuiPoseScissor.push(graphics, x + gutterWidth, y, x + width, y + height)) {
                  for(LuaSyntax.Span span : spans) {
                     if (span.end() > offset) {
                        // Stopping at the first span past the line's end relies on spans arriving
                        // in source order.
                        if (span.start() >= offset + text.length()) {
                           break;
                        }

                        int start = Math.max(offset, span.start());
                        int end = Math.min(offset + text.length(), span.end());
                        int linePrefix = offset;
                        // Measuring the line's text before the span keeps coloured pieces at their
                        // true glyph positions.
                        int textX = x + gutterWidth - horizontal + font.width(text.substring(0, start - linePrefix));
                        int color = color(span.kind(), style.text(), style.muted());
                        graphics.drawString(font, source.substring(start, end), textX, lineY, color, false);
                     }
                  }
               }

               offset += text.length() + 1;
               continue;
            }

            // Offset advances by the line length plus the newline even for lines not drawn, so
            // later lines stay aligned with span offsets.
            offset += text.length() + 1;
         }
      }

      graphics.renderOutline(x, y, width, height, style.border());
   }
}
