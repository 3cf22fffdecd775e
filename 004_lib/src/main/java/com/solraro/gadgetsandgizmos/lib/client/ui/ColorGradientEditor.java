/*
 * Draws a colour gradient bar with stop handles beneath it and turns mouse input into edits on a
 * ColorStopEditor. bounds must be set before render or mouse handling, since pixel positions map
 * to gradient fractions through x and width - 1. A press on a handle selects it and starts a drag
 * that mouseDragged feeds to the editor until mouseReleased. A second press on the same handle
 * within 300 ms opens the colour picker instead of dragging.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.color.ColorStopEditor;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

public final class ColorGradientEditor {
   private final ColorStopEditor editor;
   private int x;
   private int y;
   private int width;
   private int height;
   private boolean dragging;
   private int lastClick = -1;
   private long lastClickTime;

   public ColorGradientEditor(ColorStopEditor editor) {
      this.editor = editor;
   }

   public ColorStopEditor editor() {
      return this.editor;
   }

   public boolean contains(double mouseX, double mouseY) {
      // The hit area reaches 6 pixels past each side for half-width handles and 20 pixels below
      // the bar for the handle row.
      return mouseX >= (double)(this.x - 6) && mouseX < (double)(this.x + this.width + 6) && mouseY >= (double)this.y && mouseY < (double)(this.y + this.height + 20);
   }

   public void bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      // Width is at least 2 so width - 1, the divisor for every position, is never zero.
      this.width = Math.max(2, width);
      this.height = Math.max(1, height);
   }

   public void render(GuiGraphics graphics, GuiTextureRegion handle, GuiTextureRegion selected) {
      int i;
      ColorEffectPreset.Stop stop;
      graphics.fill(this.x - 2, this.y - 2, this.x + this.width + 2, this.y + this.height + 2, -12237499);

      for(i = 0; i < this.width; ++i) {
         // Each column samples the preset at i / (width - 1): with width 101, column 50 samples
         // 0.5 and the last column samples exactly 1, with alpha forced opaque.
         graphics.fill(this.x + i, this.y, this.x + i + 1, this.y + this.height, 0xff000000 | this.editor.preset().samplePosition((float)i / (float)(this.width - 1)));
      }

      if (this.editor.preset().usesStops()) {
         for(i = 0; i < this.editor.preset().stops().size(); ++i) {
            stop = this.editor.preset().stops().get(i);
            // Handles are 12 pixels wide, so subtracting 6 centres each on its stop's pixel.
            int mx = this.x + Math.round(stop.position() * (float)(this.width - 1)) - 6;
            (i == this.editor.selected() ? selected : handle).draw(graphics, mx, this.y + this.height + 4, 12, 14);
            graphics.fill(mx + 3, this.y + this.height + 12, mx + 10, this.y + this.height + 19, 0xff000000 | stop.color());
         }
      }

   }

   public boolean mouseClicked(double mouseX, double mouseY, int button, boolean ctrl, boolean shift, Runnable pickColor) {
      if (button != 0) {
         return false;
      } else {
         if (this.editor.preset().usesStops()) {
            // Stops are tested from last to first, so where handles overlap, the one drawn on top
            // wins.
            for(int i = this.editor.preset().stops().size() - 1; i >= 0; --i) {
               int sx = this.x + Math.round(this.editor.preset().stops().get(i).position() * (float)(this.width - 1));
               if (!(mouseX < (double)(sx - 6)) && !(mouseX >= (double)(sx + 6)) && !(mouseY < (double)(this.y + this.height + 4)) && !(mouseY >= (double)(this.y + this.height + 20))) {
                  this.editor.select(i);
                  // Shift-click deletes the stop just selected and resets drag and double-click
                  // tracking.
                  if (shift) {
                     this.editor.remove();
                     this.dragging = false;
                     this.lastClick = -1;
                     return true;
                  }

                  long now = Util.getMillis();
                  // The double click must hit the same stop index; clicking a different stop
                  // restarts the timing.
                  if (this.lastClick == i && now - this.lastClickTime < 300L) {
                     this.dragging = false;
                     this.lastClick = -1;
                     pickColor.run();
                  } else {
                     this.dragging = true;
                     this.lastClick = i;
                     this.lastClickTime = now;
                  }

                  return true;
               }
            }
         }

         // Any click on the bar is consumed: ctrl adds a stop at the clicked fraction when stops
         // are used, and presets without stops open the picker.
         if (!(mouseX < (double)this.x) && !(mouseX >= (double)(this.x + this.width)) && !(mouseY < (double)this.y) && !(mouseY >= (double)(this.y + this.height))) {
            if (ctrl && this.editor.preset().usesStops()) {
               this.editor.add((float)((mouseX - (double)this.x) / (double)(this.width - 1)));
            } else if (!this.editor.preset().usesStops()) {
               pickColor.run();
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public boolean mouseDragged(double mouseX) {
      // Without an active drag this returns false and leaves the editor untouched.
      return this.dragging && this.editor.move((float)((mouseX - (double)this.x) / (double)(this.width - 1)));
   }

   public boolean dragging() {
      return this.dragging;
   }

   public void mouseReleased() {
      this.dragging = false;
   }
}
