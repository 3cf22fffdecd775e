/*
 * A searchable pick list that shows a filter field above six visible rows and reports the chosen
 * string to a callback. Typing narrows the list by case-insensitive substring, backspace widens it
 * again, and scrolling or the arrow keys move the visible window. Picking a row, pressing Escape
 * or clicking outside the panel clears the open flag, which callers read through isOpen. Every
 * input handler returns true, so while the dropdown is shown it takes all input.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TabletSearchDropdown {
    private static final int FRAME = 0xFF141414;
    private static final int FIELD = 0xFF515151;
    private static final int ROW_ONE = 0xFF303030;
    private static final int ROW_TWO = 0xFF393939;
    private static final int TEXT = 0xFFFFFFFF;

    private final List<String> options;
    private final Consumer<String> selected;
    private final int x;
    private final int y;
    private final int width;
    /**
     * The options that match the current filter; it is the same list as options while the filter
     * is empty.
     */
    private List<String> filtered;
    private String filter = "";
    /**
     * Index in filtered of the top visible row.
     */
    private int offset;
    private boolean open = true;

    public TabletSearchDropdown(List<String> options, String initial, int x, int y, int width, Consumer<String> selected) {
        this.options = List.copyOf(options);
        this.filtered = this.options;
        this.selected = selected;
        this.x = x;
        // The y position is clamped to 16..82 so the 84px panel stays within a fixed band.
        this.y = Math.min(82, Math.max(16, y));
        this.width = width;
        // Scrolls so the initial option appears as the third visible row: initial at index 10
        // gives offset 8. An initial value not in the list gives indexOf -1 and so offset 0.
        this.offset = Math.max(0, options.indexOf(initial) - 2);
    }

    public boolean isOpen() {
        return open;
    }

    public void render(GuiGraphics graphics, Font font) {
        // Clamped on every frame because filtering can shrink the list below the offset; with 20
        // matches the offset can go up to 14.
        offset = Math.clamp(offset, 0, Math.max(0, filtered.size() - 6));
        graphics.fill(x - 1, y - 1, x + width + 1, y + 83, FRAME);
        graphics.fill(x, y, x + width, y + 12, FIELD);
        text(graphics, font, filter.isBlank() ? LocalizedText.get("gadgetsngizmos.text.search_timezone") : filter + "_", x + 3, y + 2, width - 6);
        // Draws at most six 11px rows, fewer near the end of the list, alternating two background
        // fills.
        for (int index = 0; index < Math.min(6, filtered.size() - offset); index++) {
            graphics.fill(x, y + 13 + index * 11, x + width, y + 24 + index * 11,
                    index % 2 == 0 ? ROW_ONE : ROW_TWO);
            text(graphics, font, filtered.get(offset + index), x + 3, y + 15 + index * 11, width - 6);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The row area spans y + 13 to y + 79, six rows of 11px; a click on the filter field does
        // nothing.
        if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= y + 13 && mouseY < y + 79) {
            // The pixel distance is truncated before dividing, so a click 25px below the row top
            // lands on the third visible row (25 / 11 = 2).
            int index = offset + (int) (mouseY - y - 13) / 11;
            if (index < filtered.size()) {
                selected.accept(filtered.get(index));
                open = false;
            }
        } else if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + 83) {
            open = false;
        }
        return true;
    }

    public boolean mouseScrolled(double amount) {
        // Moves one row per event whatever the scroll amount: a positive amount (wheel up) lowers
        // the offset, and the result is kept within the valid range.
        offset = Math.clamp(offset - (int) Math.signum(amount), 0, Math.max(0, filtered.size() - 6));
        return true;
    }

    public boolean charTyped(char ch) {
        // Control characters are ignored, and the filter stops growing at 80 characters.
        if (!Character.isISOControl(ch) && filter.length() < 80) {
            filter += ch;
            refresh();
        }
        return true;
    }

    public boolean keyPressed(int key) {
        if (key == InputConstants.KEY_ESCAPE) {
            open = false;
        } else if (key == InputConstants.KEY_BACKSPACE && !filter.isEmpty()) {
            filter = filter.substring(0, filter.length() - 1);
            refresh();
        } else if (key == InputConstants.KEY_RETURN && !filtered.isEmpty()) {
            // Enter picks the top visible row, not a separately highlighted one.
            selected.accept(filtered.get(offset));
            open = false;
        } else if (key == InputConstants.KEY_DOWN) {
            // Down moves the window one row further into the list by passing a negative scroll
            // amount.
            mouseScrolled(-1);
        } else if (key == InputConstants.KEY_UP) {
            mouseScrolled(1);
        }
        return true;
    }

    private void refresh() {
        // Matching uses Locale.ROOT lowercasing so the result doesn't depend on the user's locale;
        // an empty filter matches every option. The offset resets to the top of the new results.
        filtered = options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .toList();
        offset = 0;
    }

    private static void text(GuiGraphics graphics, Font font, String text, int x, int y, int width) {
        GuiControlPreviews.drawFittedText(graphics, font, Component.literal(text),
                x, y, width, 9, 0.75f, TEXT, false);
    }
}
