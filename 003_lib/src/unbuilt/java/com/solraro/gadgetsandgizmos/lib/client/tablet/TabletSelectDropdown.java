/*
 * A select control that draws its button and, while open, a column of option rows, and records
 * each drawn rectangle so later clicks hit-test against what was last rendered. render must run
 * before clicks can land, because the button stays zero-sized until then. A left click, or a right
 * click when the UI was projected at the last render, toggles the list or picks a row. Escape
 * closes the list.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.ui.GuiDropdownControl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stateful keyboard/pointer select with graphics-layer popups and projected right-click. */
public final class TabletSelectDropdown {
    private final List<Component> options;
    private final List<TabletLayout.Rect> rows = new ArrayList<>();
    private TabletLayout.Rect button = new TabletLayout.Rect(0, 0, 0, 0);
    /**
     * An index into options, starting at 0. It is only ever set from a row index, and rows match
     * options one to one.
     */
    private int selected;
    private boolean open;
    private boolean projected;

    public TabletSelectDropdown(List<? extends Component> options) {
        // An empty list is rejected because render always reads the label of the selected option.
        if (options.isEmpty()) throw new IllegalArgumentException("A dropdown needs at least one option");
        this.options = List.copyOf(options);
    }

    public int selected() {
        return selected;
    }

    public void render(TabletAppClientContext ctx, int x, int y, int width) {
        // Captured each frame so mouseClicked knows whether right clicks count.
        projected = ctx.ui().projected();
        button = new TabletLayout.Rect(ctx.left() + x, ctx.top() + y, width, 20);
        // Rows are rebuilt every frame, and stay empty while closed, so a closed list cannot catch
        // clicks.
        rows.clear();
        GuiGraphics graphics = ctx.graphics();
        graphics.pose().pushPose();
        try {
            // One explicit layer keeps control chrome and every option above later sibling controls.
            graphics.pose().translate(0, 0, 400);
            // No text is passed here; drawContents draws the selected label over this background.
            draw(ctx, button, "");
            GuiDropdownControl.drawContents(graphics, ctx.font(), options.get(selected).getString(),
                    button.left(), button.top(), width, 20, 1,
                    new GuiDropdownControl.Colors(0xFF22394D, 0xFF152334, 0xFFF1F6FB, 0xFFF1F6FB));
            if (open) {
                for (int idx = 0; idx < options.size(); idx++) {
                    TabletLayout.Rect row = new TabletLayout.Rect(
                            button.left(), button.top() + 22 + idx * 20, width, 20);
                    rows.add(row);
                    draw(ctx, row, options.get(idx).getString());
                }
            }
        } finally {
            // Popping in finally keeps the z translation from leaking into later drawing if a draw
            // call throws.
            graphics.pose().popPose();
        }
    }

    public boolean mouseClicked(double x, double y, int mouseButton) {
        // Only button 0 is accepted, or button 1 when the last render was projected.
        if (mouseButton != 0 && !(mouseButton == 1 && projected)) return false;
        if (button.contains(x, y)) {
            open = !open;
            return true;
        }
        if (!open) return false;
        for (int idx = 0; idx < rows.size(); idx++) {
            if (rows.get(idx).contains(x, y)) {
                selected = idx;
                open = false;
                return true;
            }
        }
        // A click outside the control while open closes it and is consumed, so it does not reach
        // controls underneath.
        open = false;
        return true;
    }

    public boolean keyPressed(int key) {
        // 256 is the GLFW escape key code; it is only consumed while the list is open.
        if (key == 256 && open) {
            close();
            return true;
        }
        return false;
    }

    public void close() {
        open = false;
        rows.clear();
        // Resetting the button stops clicks from hitting stale bounds until the next render.
        button = new TabletLayout.Rect(0, 0, 0, 0);
    }

    private static void draw(TabletAppClientContext ctx, TabletLayout.Rect area, String text) {
        ctx.graphics().fill(area.left(), area.top(), area.left() + area.width(),
                area.top() + area.height(), area.contains(ctx.mouseX(), ctx.mouseY()) ? ctx.app().accentColor() : 0xFF304D66);
        ctx.graphics().drawString(ctx.font(), ctx.font().plainSubstrByWidth(text, area.width() - 8),
                area.left() + 4, area.top() + 6, 0xFFF1F6FB, false);
    }
}
