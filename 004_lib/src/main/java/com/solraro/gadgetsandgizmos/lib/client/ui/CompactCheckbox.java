/*
 * A checkbox widget that holds no checked state of its own: it reads state from a supplier
 * whenever it draws or narrates, and a press hands the negated value to a consumer, so the box
 * only flips if that consumer changes what the supplier returns. Without an Appearance it draws
 * the game's checkbox sprites with a label scaled to fit; with one it draws the supplied textures
 * beside an unscaled label, optionally mirrored to the right.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CompactCheckbox extends AbstractButton {
   private final Font font;
   private final BooleanSupplier selected;
   private final Consumer<Boolean> changed;
   private final Appearance appearance;
   /**
    * Only the painted layout reads this.
    */
   private boolean rightAligned;

   public CompactCheckbox(int x, int y, int width, int height, Component message, Font font, BooleanSupplier selected, Consumer<Boolean> changed) {
      this(x, y, width, height, message, font, selected, changed, null);
   }

   public CompactCheckbox(int x, int y, int width, int height, Component message, Font font, BooleanSupplier selected, Consumer<Boolean> changed, Appearance appearance) {
      super(x, y, width, height, message);
      this.font = font;
      this.selected = selected;
      this.changed = changed;
      this.appearance = appearance;
   }

   public boolean selected() {
      return this.selected.getAsBoolean();
   }

   public void setRightAligned(boolean rightAligned) {
      this.rightAligned = rightAligned;
   }

   public void onPress() {
      this.changed.accept(!this.selected());
   }

   protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Zero size or full transparency draws nothing.
      if (this.width > 0 && this.height > 0 && !(this.alpha <= 0.0F)) {
         if (this.appearance != null) {
            this.renderPainted(graphics);
            return;
         }

         // The box is at most 10 pixels and shrinks for a smaller widget; the gap takes up to 4
         // pixels of any leftover width.
         int box = Math.min(10, Math.min(this.width, this.height));
         int gap = Math.min(4, Math.max(0, this.width - box));
         int textWidth = this.font.width(this.getMessage());
         // The label only ever shrinks, to fit both the height and the width left after box and
         // gap: for width 60, height 12, lineHeight 9 and a 92-pixel label, min(1, 1.33, 46/92)
         // gives 0.5.
         float textScale = Math.min(1.0F, Math.min((float)this.height / (float)this.font.lineHeight, (float)(this.width - box - gap) / (float)Math.max(1, textWidth)));
         // Box, gap and scaled label are centred as a group: in that example nothing is left over
         // and the box sits at the left edge, while a 20-pixel label at scale 1 shifts it right by
         // 13.
         int boxX = this.getX() + Math.round(((float)(this.width - box - gap) - (float)textWidth * textScale) / 2.0F);
         int boxY = this.getY() + (this.height - box) / 2;
         String sprite = "widget/checkbox" + (this.selected() ? "_selected" : "") + (this.isHoveredOrFocused() ? "_highlighted" : "");
         RenderSystem.enableDepthTest();
         RenderSystem.enableBlend();
         // The alpha tint applies to the sprite only and is reset so later drawing is not faded.
         graphics.setColor(1.0F, 1.0F, 1.0F, this.alpha);
         graphics.blitSprite(ResourceLocation.withDefaultNamespace(sprite), boxX, boxY, box, box);
         graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         // Scale is zero or below when box and gap fill the whole width, so the label is skipped.
         if (textScale <= 0.0F) {
            return;
         }

         graphics.pose().pushPose();

         try {
            // Centres the scaled label height vertically within the widget.
            graphics.pose().translate((float)(boxX + box + gap), (float)this.getY() + ((float)this.height - (float)this.font.lineHeight * textScale) / 2.0F, 0.0F);
            graphics.pose().scale(textScale, textScale, 1.0F);
            int color = this.active ? 14737632 : 10526880;
            graphics.drawString(this.font, this.getMessage(), 0, 0, color, false);
         } finally {
            graphics.pose().popPose();
         }

      }
   }

   private void renderPainted(GuiGraphics graphics) {
      GuiTextureRegion box = this.selected() ? this.appearance.checked() : this.appearance.unchecked();
      int boxY = this.getY() + (this.height - box.height()) / 2;
      // Right alignment pins the box to the right edge and ends the label one gap before it.
      int boxX = this.rightAligned ? this.getX() + this.width - box.width() : this.getX();
      int labelX = this.rightAligned ? boxX - this.appearance.gap() - this.font.width(this.getMessage()) : boxX + box.width() + this.appearance.gap();
      box.draw(graphics, boxX, boxY);
      if (this.isHoveredOrFocused()) {
         // Hover draws a translucent fill inset 1 pixel inside the box.
         graphics.fill(boxX + 1, boxY + 1, boxX + box.width() - 1, boxY + box.height() - 1, 587202559);
      }

      graphics.drawString(this.font, this.getMessage(), labelX, this.getY() + (this.height - this.font.lineHeight) / 2, this.active ? 14869218 : 10526880, true);
   }

   protected void updateWidgetNarration(NarrationElementOutput narration) {
      narration.add(NarratedElementType.TITLE, this.getMessage().copy().append(": ").append(Component.translatable(this.selected() ? "options.on" : "options.off")));
      if (this.active) {
         narration.add(NarratedElementType.USAGE, Component.translatable(this.isFocused() ? "narration.checkbox.usage.focused" : "narration.checkbox.usage.hovered"));
      }

   }

   public record Appearance(GuiTextureRegion unchecked, GuiTextureRegion checked, int gap) {
      public Appearance {
         Objects.requireNonNull(unchecked);
         Objects.requireNonNull(checked);
         // Matching sizes keep the layout still when the state toggles, since positions come from
         // whichever texture is current.
         if (gap < 0 || unchecked.width() != checked.width() || unchecked.height() != checked.height()) {
            throw new IllegalArgumentException("Checkbox textures must have matching dimensions and a nonnegative gap");
         }
      }
   }
}
