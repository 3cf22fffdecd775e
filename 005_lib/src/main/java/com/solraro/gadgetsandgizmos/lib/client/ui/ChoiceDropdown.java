/*
 * A searchable popup list of options. open places it near an anchor and stores a callback; render
 * draws it above the screen behind it. The mouse, scroll, key and char handlers return true while
 * the popup is open, so they consume the event. Typing rebuilds the filtered list, which render,
 * mouseClicked and keyPressed index through scroll and selected.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class ChoiceDropdown {
    private static final int ROW = 16;
    private static final int HEADER = 16;
    private static final int MAX_ROWS = 12;
    private final Font font; private final Colors colors;
    private List<Option> options = List.of();
    private List<Option> filtered = List.of();
    private Consumer<Option> pick;
    private String title = "", query = "";
    private int x, y, width, rows, scroll, selected;
    private boolean open;

    /**
     * Normalises nulls: the value becomes empty, a null or blank label falls back to the value,
     * and the icon becomes the empty stack.
     */
    public record Option(String value, String label, ItemStack icon) {
        public Option { value = value == null ? "" : value; label = label == null || label.isBlank() ? value : label; icon = icon == null ? ItemStack.EMPTY : icon; }
    }
    public record Colors(int panel, int border, int text, int muted, int accent, int hover) {}
    public ChoiceDropdown(Font font, Colors colors) { this.font = font; this.colors = colors; }

    public void open(String title, List<Option> options, int anchorX, int anchorY, int anchorW, int anchorH, int screenW, int screenH, Consumer<Option> pick) {
        this.title = title == null ? "" : title;
        this.options = List.copyOf(options); this.pick = pick; this.query = ""; this.scroll = 0; this.selected = 0; this.open = true;
        // Width is at least 180 but no more than the screen minus 8, with a floor of 120; e.g. a
        // 100-wide anchor on a 300-wide screen gives 180.
        width = Math.min(Math.max(anchorW, 180), Math.max(120, screenW - 8));
        // Rows fit the screen height less a 24 margin and one row for the header, capped at 12 and
        // at least 1; e.g. a 200-high screen gives 176/16 - 1 = 10.
        rows = Math.max(1, Math.min(MAX_ROWS, (screenH - 24) / ROW - 1));
        int height = HEADER + rows * ROW + 4;
        x = Math.clamp(anchorX, 4, Math.max(4, screenW - width - 4));
        // Prefers the space just below the anchor and flips above it when the panel would pass the
        // bottom edge, never higher than y 2. filter runs last to reset the list for the new
        // options.
        int below = anchorY + anchorH + 2; y = below + height <= screenH - 2 ? below : Math.max(2, anchorY - height - 2); filter();
    }

    public void close() { open = false; pick = null; }
    public boolean isOpen() { return open; }
    public boolean contains(double mx, double my) { return open && mx >= x && my >= y && mx < x + width && my < y + HEADER + rows * ROW + 4; }

    public void render(GuiGraphics g, int mx, int my) {
        if (!open) return;
        // Moves 300 forward in z so the panel and its item icons draw over the content behind.
        int height = HEADER + rows * ROW + 4; g.pose().pushPose(); g.pose().translate(0.0F, 0.0F, 300.0F);
        g.fill(x, y, x + width, y + height, colors.border()); g.fill(x + 1, y + 1, x + width - 1, y + height - 1, colors.panel());
        String prompt = query.isEmpty() ? title + " - type to search" : query + "_";
        g.drawString(font, font.plainSubstrByWidth(prompt, width - 40), x + 5, y + 4, query.isEmpty() ? colors.muted() : colors.text(), false);
        String count = "" + filtered.size(); g.drawString(font, count, x + width - 5 - font.width(count), y + 4, colors.muted(), false);
        g.fill(x + 1, y + HEADER - 1, x + width - 1, y + HEADER, colors.border());
        if (filtered.isEmpty()) g.drawString(font, "No matches", x + 5, y + HEADER + 4, colors.muted(), false);
        for (int i = 0; i < rows && scroll + i < filtered.size(); i++) {
            int row = scroll + i, top = y + HEADER + i * ROW; Option option = filtered.get(row);
            boolean hovered = mx >= x && mx < x + width && my >= top && my < top + ROW;
            if (hovered || row == selected) g.fill(x + 1, top, x + width - 1, top + ROW, colors.hover());
            int textX = x + 5;
            if (!option.icon().isEmpty()) { g.renderItem(option.icon(), x + 3, top); textX = x + 22; }
            g.drawString(font, font.plainSubstrByWidth(option.label(), width - (textX - x) - 6), textX, top + 4, row == selected ? colors.accent() : colors.text(), false);
        }
        if (filtered.size() > rows) {
            // The thumb is sized by visible rows over total rows, with a minimum of 8 pixels; e.g.
            // 10 rows of 40 items gives a 160 track and a 40 thumb, whose top moves over the
            // remaining 120 as scroll goes from 0 to 30.
            int trackHeight = rows * ROW, thumb = Math.max(8, trackHeight * rows / filtered.size());
            int thumbY = y + HEADER + (trackHeight - thumb) * scroll / Math.max(1, filtered.size() - rows);
            g.fill(x + width - 3, thumbY, x + width - 1, thumbY + thumb, colors.accent());
        }
        g.pose().popPose();
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // A click outside closes the popup but still returns true, so the click is consumed.
        if (!open) return false; if (!contains(mx, my)) { close(); return true; }
        // The header check is needed because the int cast truncates toward zero, so a click 5
        // pixels into the header would give row 0.
        int row = (int) (my - y - HEADER) / ROW; if (my >= y + HEADER && row >= 0 && scroll + row < filtered.size()) choose(filtered.get(scroll + row));
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Positive delta scrolls up three rows per notch, clamped so the last page stays full; the
        // selection does not move.
        if (!open) return false; scroll = Math.clamp(scroll - (int) Math.signum(delta) * 3, 0, Math.max(0, filtered.size() - rows)); return true;
    }

    public boolean keyPressed(int key) {
        if (!open) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> close();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (selected < filtered.size()) choose(filtered.get(selected)); }
            case GLFW.GLFW_KEY_UP -> move(-1); case GLFW.GLFW_KEY_DOWN -> move(1);
            case GLFW.GLFW_KEY_BACKSPACE -> { if (!query.isEmpty()) { query = query.substring(0, query.length() - 1); filter(); } }
            default -> {}
        }
        return true;
    }

    public boolean charTyped(char ch) {
        // Ignores control characters below 32 and caps the query at 64 characters.
        if (!open) return false; if (ch >= 32 && query.length() < 64) { query += ch; filter(); } return true;
    }

    /**
     * Copies pick before close clears it, so the callback runs with the popup already closed and
     * may reopen it.
     */
    private void choose(Option option) { Consumer<Option> action = pick; close(); if (action != null) action.accept(option); }
    private void move(int delta) { if (filtered.isEmpty()) return; selected = Math.clamp(selected + delta, 0, filtered.size() - 1); if (selected < scroll) scroll = selected; if (selected >= scroll + rows) scroll = selected - rows + 1; }

    private void filter() {
        // The item-syntax predicate is compiled only for a non-empty query; the empty case returns
        // before it is used.
        String needle = query.strip().toLowerCase(Locale.ROOT); Predicate<ItemSearchQuery.Entry> itemQuery = needle.isEmpty() ? null : ItemSearchQuery.compile(query.strip());
        filtered = options.stream().filter(option -> {
            if (needle.isEmpty() || option.label().toLowerCase(Locale.ROOT).contains(needle) || option.value().toLowerCase(Locale.ROOT).contains(needle)) return true;
            // Options with an item icon also match on item search syntax
            ResourceLocation id = option.icon().isEmpty() ? null : ResourceLocation.tryParse(option.value());
            return id != null && itemQuery.test(ItemSearchQuery.item(id, option.icon()));
        }).toList();
        // Every query change resets the highlight and scroll to the top, since the old indices may
        // exceed the new list.
        selected = 0; scroll = 0;
    }
}
