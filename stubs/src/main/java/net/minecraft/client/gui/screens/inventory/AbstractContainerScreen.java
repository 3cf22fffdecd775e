// Stand-in for Minecraft client: a screen showing a menu's slots (plain: lays out, draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    public int getXSize() {
        return imageWidth;
    }

    public int getYSize() {
        return imageHeight;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                renderSlot(graphics, slot);
                if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    hoveredSlot = slot;
                    renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick);
                }
            }
        }
        renderLabels(graphics, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the title and the player inventory
     * label at their label positions.
     */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** Draws the tooltip of the hovered slot's stack (drawing is plain in the stand-in). */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the slot's item stack and its
     * count.
     */
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the translucent highlight over the
     * hovered slot.
     */
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
