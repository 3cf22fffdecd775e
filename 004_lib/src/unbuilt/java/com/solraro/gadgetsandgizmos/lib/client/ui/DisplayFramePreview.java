/*
 * Draws a display frame tag into a GUI rectangle and maps screen points back onto the frame's
 * surface. The tag's Format string picks the path. A renderer registered under that id in the
 * shared static map wins, then camera frames draw a view feed, then anything ScriptTerminal can
 * read draws as a terminal, and otherwise the Lines strings are printed.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewFeedRenderer;
import com.solraro.gadgetsandgizmos.lib.display.SurfaceFit;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DisplayFramePreview {
   private static final Map<ResourceLocation, Renderer> RENDERERS = new HashMap<>();

   private DisplayFramePreview() {
   }

   public static void register(ResourceLocation format, Renderer renderer) {
      Objects.requireNonNull(format);
      Objects.requireNonNull(renderer);
      // One renderer per format; a second registration throws instead of replacing the first.
      if (RENDERERS.putIfAbsent(format, renderer) != null) {
         throw new IllegalArgumentException("Duplicate display preview format: " + String.valueOf(format));
      }
   }

   public static boolean supports(CompoundTag frame) {
      Renderer renderer = renderer(frame);
      if (renderer != null) {
         return true;
      } else {
         // These built-in names count as supported here, though draw routes them by its own
         // checks.
         switch(frame.getString("Format")) {
         case "terminal":
         case "camera":
         case "text":
            return true;
         default:
            return false;
         }
      }
   }

   public static GraphPortInspector.GuiPreview preview(CompoundTag frame) {
      return new GraphPortInspector.GuiPreview() {
         public void draw(GuiGraphics graphics, Font font, GraphPortInspector.Rect bounds) {
            DisplayFramePreview.draw(graphics, font, frame, bounds.x(), bounds.y(), bounds.width(), bounds.height());
         }

         public double[] point(GraphPortInspector.Rect bounds, double screenX, double screenY) {
            // Missing or zero sizes fall back to 1, so the fit never gets an empty surface.
            int columns = Math.max(1, frame.getInt("Width"));
            int rows = Math.max(1, frame.getInt("Height"));
            // terminal frames are sized in character cells
            if ("terminal".equals(frame.getString("Format"))) {
               // A 40 by 12 terminal is fitted as a 240 by 108 surface.
               columns *= 6;
               rows *= 9;
            }

            // Screen coordinates are made relative to the bounds before the fit converts them.
            return SurfaceFit.fit(columns, rows, bounds.width(), bounds.height(), true).point(screenX - (double)bounds.x(), screenY - (double)bounds.y());
         }
      };
   }

   public static void draw(GuiGraphics graphics, Font font, CompoundTag frame, int x, int y, int width, int height) {
      Renderer renderer = renderer(frame);
      if (renderer != null) {
         renderer.draw(graphics, font, frame, x, y, width, height);
      } else if ("camera".equals(frame.getString("Format"))) {
         ViewFeedRenderer.draw(graphics, font, ViewReference.fromTag(frame.getCompound("ViewSource")), x, y, width, height);
      } else {
         ScriptTerminal terminal = ScriptTerminal.fromDisplayFrame(frame);
         if (terminal != null) {
            TerminalPreview.render(graphics, terminal, x, y, width, height);
         } else {
            graphics.fill(x, y, x + width, y + height, -16250872);
            int lineY = y + 4;

            // Only a list of string tags is read, 8 being the NBT string type.
            for(Tag value : frame.getList("Lines", 8)) {
               // Stops before any line that would cross the bottom edge; lines step by the font
               // height plus 2 pixels.
               if (lineY + font.lineHeight > y + height) {
                  break;
               }

               // Each line is cut to the width minus 8 pixels of padding, never below 1.
               graphics.drawString(font, font.plainSubstrByWidth(value.getAsString(), Math.max(1, width - 8)), x + 4, lineY, -1, false);
               lineY += font.lineHeight + 2;
            }

         }
      }
   }

   private static Renderer renderer(CompoundTag frame) {
      // A bare name such as camera parses with the default namespace, so a renderer registered
      // under that id takes over the built-in path; unparsable formats get no renderer.
      ResourceLocation format = ResourceLocation.tryParse(frame.getString("Format"));
      return format == null ? null : RENDERERS.get(format);
   }

   @FunctionalInterface
   public interface Renderer {
      void draw(GuiGraphics graphics, Font font, CompoundTag frame, int x, int y, int width, int height);
   }
}
