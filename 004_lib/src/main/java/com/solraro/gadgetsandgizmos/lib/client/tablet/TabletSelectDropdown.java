/*
 * Draws a tablet-app dropdown and handles its clicks and keys, keeping the chosen option index.
 * render must run before mouseClicked, because it records the button rectangle and, while open,
 * one rectangle per option row in screen coordinates, which the click handler then hit-tests. The
 * projected flag captured during render decides whether right clicks count.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.ui.GuiDropdownControl;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class TabletSelectDropdown {
   private final List<Component> options;
   private final List<TabletLayout.Rect> rows = new ArrayList<>();
   private TabletLayout.Rect button = new TabletLayout.Rect(0, 0, 0, 0);
   private int selected;
   private boolean open;
   private boolean projected;

   /**
    * An empty list throws, so index 0 is always a valid selection; the copy keeps indices fixed.
    */
   public TabletSelectDropdown(List<? extends Component> options) {
      if (options.isEmpty()) {
         throw new IllegalArgumentException(LocalizedText.get("gadgetsngizmos.text.a_dropdown_needs_at_least_one_option"));
      } else {
         this.options = List.copyOf(options);
      }
   }

   public int selected() {
      return this.selected;
   }

   public void render(TabletAppClientContext ctx, int x, int y, int width) {
      this.projected = ctx.ui().projected();
      this.button = new TabletLayout.Rect(ctx.left() + x, ctx.top() + y, width, 20);
      // Rows are rebuilt every frame, so a closed list leaves no row hitboxes behind.
      this.rows.clear();
      GuiGraphics gg = ctx.graphics();
      gg.pose().pushPose();

      try {
         // Pushes the whole control forward in depth so the open list draws over other tablet
         // content.
         gg.pose().translate(0.0F, 0.0F, 400.0F);
         draw(ctx, this.button, "");
         GuiDropdownControl.drawContents(gg, ctx.font(), this.options.get(this.selected).getString(), this.button.left(), this.button.top(), width, 20, 1.0, new GuiDropdownControl.Colors(-14534323, -15391948, -919813, -919813));
         if (this.open) {
            for(int i = 0; i < this.options.size(); ++i) {
               // Rows start 2 pixels below the 20-pixel button and stack 20 pixels apart: with the
               // button top at 50, rows sit at 72, 92, 112.
               TabletLayout.Rect row = new TabletLayout.Rect(this.button.left(), this.button.top() + 22 + i * 20, width, 20);
               this.rows.add(row);
               draw(ctx, row, this.options.get(i).getString());
            }
         }
      } finally {
         gg.pose().popPose();
      }

   }

   public boolean mouseClicked(double x, double y, int buttonIndex) {
      // Left click always counts; right click counts only when the tablet is projected.
      if (buttonIndex != 0 && (buttonIndex != 1 || !this.projected)) {
         return false;
      } else if (this.button.contains(x, y)) {
         this.open = !this.open;
         return true;
      } else if (!this.open) {
         return false;
      } else {
         for(int i = 0; i < this.rows.size(); ++i) {
            if (this.rows.get(i).contains(x, y)) {
               this.selected = i;
               this.open = false;
               return true;
            }
         }

         // A click outside both the button and the rows while open still closes the list and is
         // consumed.
         this.open = false;
         return true;
      }
   }

   public boolean keyPressed(int keyCode) {
      if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.open) {
         this.close();
         return true;
      } else {
         return false;
      }
   }

   public void close() {
      this.open = false;
      this.rows.clear();
      // Resetting the button to an empty rectangle stops a stale hitbox from catching clicks until
      // the next render.
      this.button = new TabletLayout.Rect(0, 0, 0, 0);
   }

   private static void draw(TabletAppClientContext ctx, TabletLayout.Rect area, String text) {
      // The hovered area takes the app's accent colour; text is trimmed to the width minus 8
      // pixels of padding.
      ctx.graphics().fill(area.left(), area.top(), area.left() + area.width(), area.top() + area.height(), area.contains(ctx.mouseX(), ctx.mouseY()) ? ctx.app().accentColor() : -13611674);
      ctx.graphics().drawString(ctx.font(), ctx.font().plainSubstrByWidth(text, area.width() - 8), area.left() + 4, area.top() + 6, -919813, false);
   }
}
