/*
 * A dropdown of checkbox rows where any number of options can be ticked; every option starts
 * ticked. Each render call draws the header button, plus the rows when open, and records their
 * absolute screen rectangles. mouseClicked hit-tests against those saved rectangles, so render
 * must run before clicks are handled, and it also records whether the UI is projected, which
 * decides which mouse buttons count. render and renderPainted are two drawing styles, flat fills
 * or texture regions, that share the same state.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class TabletMultiSelectDropdown {
    public record Option(String id, String label) {}

    private final List<Option> options;
    /**
     * Insertion-ordered; un-ticking and re-ticking an option moves it to the end.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Row rectangles in option order, rebuilt on every render and only filled while the list is
     * open; the position in this list is used as the option index when clicking.
     */
    private final List<TabletLayout.Rect> rows = new ArrayList<>();
    private TabletLayout.Rect button = new TabletLayout.Rect(0, 0, 0, 0);
    private boolean open;
    /**
     * Copied from the context on each render so mouseClicked knows whether to accept the right
     * button.
     */
    private boolean projected;

    public TabletMultiSelectDropdown(List<Option> options) {
        this.options = List.copyOf(options);
        this.options.forEach(option -> selected.add(option.id()));
    }

    public void render(TabletAppClientContext ctx, int x, int y, int width, String label) {
        projected = ctx.ui().projected();
        button = new TabletLayout.Rect(ctx.left() + x, ctx.top() + y, width, 20);
        rows.clear();
        var graphics = ctx.graphics();
        graphics.pose().pushPose();
        // Pushed to z 400 so the header and the open list draw over other tablet content.
        graphics.pose().translate(0f, 0f, 400f);
        // The header shows the "all" text when every option is ticked, the "none" text when none
        // are, and otherwise the count, for example "Type: 3 ▾".
        draw(ctx, button, label + ": " + (
                selected.size() == options.size() ? LocalizedText.get("gadgetsngizmos.text.all")
                        : selected.isEmpty() ? LocalizedText.get("gadgetsngizmos.text.none") : selected.size()
        ) + " \u25be", false);
        if (open) {
            for (int index = 0; index < options.size(); index++) {
                var option = options.get(index);
                // Rows stack below the button at 20px steps with a 2px gap after the button: row 0
                // at top + 22, row 1 at top + 42.
                var row = new TabletLayout.Rect(button.left(), button.top() + 22 + index * 20, width, 20);
                rows.add(row);
                draw(ctx, row, (selected.contains(option.id()) ? "[x] " : "[ ] ") + option.label(), selected.contains(option.id()));
            }
        }
        graphics.pose().popPose();
    }

    public void renderPainted(
            TabletAppClientContext ctx, GuiTextureRegion normal, GuiTextureRegion selectedTexture,
            int x, int y, int width, int height, String label
    ) {
        projected = ctx.ui().projected();
        button = new TabletLayout.Rect(ctx.left() + x, ctx.top() + y, width, height);
        rows.clear();
        ctx.graphics().pose().pushPose();
        try {
            ctx.graphics().pose().translate(0f, 0f, 400f);
            // Unlike render, this header has no "none" case; an empty selection shows 0.
            drawPainted(ctx, normal, button, label + ": " + (
                    selected.size() == options.size() ? LocalizedText.get("gadgetsngizmos.text.all") : selected.size()));
            if (open) {
                for (int index = 0; index < options.size(); index++) {
                    var option = options.get(index);
                    // Each row is one pixel further apart than its height: with height 14, row 0
                    // is at top + 15 and row 1 at top + 30.
                    var row = new TabletLayout.Rect(button.left(),
                            button.top() + (height + 1) * (index + 1), width, height);
                    rows.add(row);
                    boolean checked = selected.contains(option.id());
                    drawPainted(ctx, checked ? selectedTexture : normal, row,
                            (checked ? "[x] " : "[ ] ") + option.label());
                }
            }
        } finally {
            ctx.graphics().pose().popPose();
        }
    }

    public boolean mouseClicked(double x, double y, int buttonIndex) {
        // Left click always counts; right click counts only when the last render was projected.
        if (buttonIndex != 0 && !(buttonIndex == 1 && projected)) return false;
        if (button.contains(x, y)) {
            open = !open;
            return true;
        }
        if (open) {
            for (int index = 0; index < rows.size(); index++) {
                if (!rows.get(index).contains(x, y)) continue;
                var id = options.get(index).id();
                // remove returns false when the id wasn't ticked, in which case it is added
                // instead, so one click toggles it.
                if (!selected.remove(id)) selected.add(id);
                return true;
            }
            // A click outside both button and rows closes the list and returns false, so the click
            // still reaches whatever is underneath.
            open = false;
        }
        return false;
    }

    public boolean keyPressed(int key) {
        if (key == InputConstants.KEY_ESCAPE && open) {
            close();
            return true;
        }
        return false;
    }

    public Set<String> selectedIds() {
        // Callers get a copy, so later toggles don't change a set they already hold.
        return Set.copyOf(selected);
    }

    public void close() {
        open = false;
        rows.clear();
        // Clears the recorded geometry, so clicks are tested against whatever the next render
        // records.
        button = new TabletLayout.Rect(0, 0, 0, 0);
    }

    private static void draw(TabletAppClientContext ctx, TabletLayout.Rect area, String text, boolean selected) {
        // Hovered areas take the app's accent colour; otherwise ticked rows get a different fill
        // from unticked ones.
        ctx.graphics().fill(area.left(), area.top(), area.left() + area.width(), area.top() + area.height(),
                area.contains(ctx.mouseX(), ctx.mouseY()) ? ctx.app().accentColor() : selected ? 0xFF365572 : 0xFF304D66);
        // Text is cut to the area width minus an 8px margin, never below 1, so a narrow area still
        // gets a valid width.
        ctx.graphics().drawString(ctx.font(), ctx.font().plainSubstrByWidth(text, Math.max(1, area.width() - 8)),
                area.left() + 4, area.top() + 6, 0xFFF1F6FB, false);
    }

    private static void drawPainted(
            TabletAppClientContext ctx, GuiTextureRegion texture, TabletLayout.Rect area, String text
    ) {
        texture.draw(ctx.graphics(), area.left(), area.top(), area.width(), area.height());
        // Text is fitted into the area inset by 3px at the sides and 1px at top and bottom, again
        // with at least 1px each way.
        GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(text),
                area.left() + 3, area.top() + 1, Math.max(1, area.width() - 6), Math.max(1, area.height() - 2),
                0.85f, 0xFFF1F1F1, false);
    }
}
