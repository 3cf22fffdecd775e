/*
 * Shows a searchable popover that lists type options, where each click toggles a type in either
 * the allowlist or the blacklist of a shared TypeVisibilityFilter. open() fixes the size, position
 * and row count from the anchor and the screen, and refilter() narrows the options by the typed
 * query. render and mouseClicked both depend on the same x, y, width, rows and scroll values.
 * Every edit is made directly on the filter and then reported through the changed callback, which
 * close() drops.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Searchable popover for editing either the allowlist or the blacklist of a type filter. */
public final class TypeFilterDropdown {
    /**
     * ROW is the height of one list row; HEADER is the space above the first row, which holds the
     * two text lines and the button strip at y+32.
     */
    private static final int ROW = 20;
    private static final int HEADER = 58;
    private final Font font;
    private final ChoiceDropdown.Colors colors;
    private List<Option> options = List.of();
    private List<Option> filtered = List.of();
    /**
     * Types offered by the Add button; they are shown only as a count and are copied at open.
     */
    private List<String> selected = List.of();
    private TypeVisibilityFilter<String> filter;
    private Runnable changed;
    private boolean open;
    private boolean allowlist;
    private String query = "";
    private int x, y, width, rows, scroll;

    public TypeFilterDropdown(Font font, ChoiceDropdown.Colors colors) { this.font = font; this.colors = colors; }
    public boolean isOpen() { return open; }
    public void close() { open = false; changed = null; }
    public void open(boolean allowlist, List<Option> options, Collection<String> selected,
            TypeVisibilityFilter<String> filter, int ax, int ay, int aw, int sw, int sh, Runnable changed) {
        this.allowlist = allowlist; this.options = List.copyOf(options); this.selected = List.copyOf(selected);
        this.filter = filter; this.changed = changed; query = ""; scroll = 0; open = true;
        // Width is at least 260 or the anchor width, but no more than the screen width minus 8,
        // with a floor of 120; an anchor of 200 on a 400-wide screen gives 260.
        width = Math.min(Math.max(260, aw), Math.max(120, sw - 8));
        // Between 1 and 10 rows fit under the header: a 300-high screen gives (300-58-12)/20 = 11,
        // which is capped to 10, so the popover is 262 high.
        rows = Math.max(1, Math.min(10, (sh - HEADER - 12) / ROW));
        int height = HEADER + rows * ROW + 4;
        x = Math.clamp(ax, 4, Math.max(4, sw - width - 4));
        // The popover opens at the anchor if it fits above the bottom margin and is otherwise
        // moved up; on a 300-high screen with height 262 it starts at y 34.
        y = ay + height <= sh - 4 ? ay : Math.max(4, sh - height - 4);
        refilter();
    }
    public void render(GuiGraphics gfx, int mx, int my) {
        if (!open) return;
        int height = HEADER + rows * ROW + 4;
        // The popover is pushed 300 forward on z so it draws over the screen's other widgets.
        gfx.pose().pushPose(); gfx.pose().translate(0, 0, 300);
        gfx.fill(x, y, x + width, y + height, colors.border());
        gfx.fill(x + 1, y + 1, x + width - 1, y + height - 1, colors.panel());
        gfx.drawString(font, allowlist ? "Allowlist: hide other block types" : "Blacklist: hide matching block types",
                x + 6, y + 5, colors.text(), false);
        gfx.drawString(font, font.plainSubstrByWidth(query.isEmpty() ? "Type to search; arrow moves to other list"
                : query + "_", width - 12), x + 6, y + 18, colors.muted(), false);
        // The Add control is drawn inactive when nothing is selected.
        control(gfx, x + 4, y + 32, width - 74, "Add " + selected.size() + " selected types", !selected.isEmpty(), mx, my);
        control(gfx, x + width - 66, y + 32, 62, "Clear list", true, mx, my);
        for (int row = 0; row < rows && scroll + row < filtered.size(); row++) {
            Option option = filtered.get(scroll + row); int row_y = y + HEADER + row * ROW;
            // Types already in the list being edited are highlighted in the accent colour and get
            // the move button.
            boolean contains = filter.contains(option.id(), allowlist);
            if (inside(mx, my, x + 4, row_y, width - 8, ROW)) gfx.fill(x + 4, row_y, x + width - 4, row_y + ROW, colors.hover());
            GuiControlPreviews.drawFittedText(gfx, font, Component.literal(option.label()), x + 7, row_y, width - 78, ROW, 1,
                    contains ? colors.accent() : colors.text(), false);
            GuiControlPreviews.drawBooleanSwitch(gfx, x + width - 32, row_y, ROW, contains, 1);
            if (contains) control(gfx, x + width - 27, row_y + 1, 23, "->", true, mx, my);
        }
        if (filtered.isEmpty()) gfx.drawString(font, "No block types", x + 7, y + HEADER + 5, colors.muted(), false);
        if (filtered.size() > rows) {
            // The thumb is proportional to the visible rows with a 10-pixel minimum; with 10 rows
            // and 40 matches the track is 200 and the thumb 50, and scroll 30 puts the thumb's top
            // at 150, so it ends flush with the track.
            int track = rows * ROW, thumb = Math.max(10, track * rows / filtered.size()),
                    offset = y + HEADER + scroll * (track - thumb) / (filtered.size() - rows);
            gfx.fill(x + width - 3, offset, x + width - 1, offset + thumb, colors.accent());
        }
        gfx.pose().popPose();
    }
    public boolean mouseClicked(double mx, double my, int button) {
        if (!open) return false;
        // A click outside the popover closes it but is still consumed.
        if (!inside(mx, my, x, y, width, HEADER + rows * ROW + 4)) { close(); return true; }
        if (button != 0) return true;
        if (inside(mx, my, x + 4, y + 32, width - 74, 18)) { selected.forEach(id -> filter.add(id, allowlist)); publish(); return true; }
        if (inside(mx, my, x + width - 66, y + 32, 62, 18)) { filter.clear(allowlist); publish(); return true; }
        // The offset is cast to int before dividing, so a point just above the first row still
        // gives row 0; the my check below excludes it.
        int row = (int) (my - y - HEADER) / ROW;
        if (my >= y + HEADER && row >= 0 && row < rows && scroll + row < filtered.size()) {
            String id = filtered.get(scroll + row).id();
            // On a type already in the list, a click in the rightmost 28 pixels moves it to the
            // other list, because add() removes it from the opposite set; a click anywhere else
            // toggles membership in the current list.
            if (filter.contains(id, allowlist) && mx >= x + width - 28) filter.add(id, !allowlist);
            else if (filter.contains(id, allowlist)) filter.remove(id, allowlist); else filter.add(id, allowlist);
            publish();
        }
        return true;
    }
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!open) return false;
        // Each wheel notch moves three rows, using only the sign of the amount, clamped so the
        // last page stays full; with 25 matches and 10 rows, scroll stays between 0 and 15.
        scroll = Math.clamp(scroll - (int) Math.signum(amount) * 3, 0, Math.max(0, filtered.size() - rows));
        return true;
    }
    public boolean keyPressed(int key) {
        if (!open) return false;
        // Key 259 deletes the last query character and refilters; 264 and 265 step the scroll by
        // one row within the same range the wheel uses.
        if (key == GLFW.GLFW_KEY_ESCAPE) close();
        else if (key == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) { query = query.substring(0, query.length() - 1); refilter(); }
        else if (key == GLFW.GLFW_KEY_DOWN) scroll = Math.min(Math.max(0, filtered.size() - rows), scroll + 1);
        else if (key == GLFW.GLFW_KEY_UP) scroll = Math.max(0, scroll - 1);
        return true;
    }
    public boolean charTyped(char value) {
        if (!open) return false;
        // Characters below 32 are ignored and the query is capped at 128 characters.
        if (value >= 32 && query.length() < 128) { query += value; refilter(); }
        return true;
    }
    private void publish() { if (changed != null) changed.run(); }
    private void refilter() {
        // Matching is case-insensitive against both id and label, and scroll is reset because the
        // old offset may exceed the new list.
        String search = query.strip().toLowerCase(Locale.ROOT);
        filtered = options.stream().filter(option -> option.id().toLowerCase(Locale.ROOT).contains(search)
                || option.label().toLowerCase(Locale.ROOT).contains(search)).toList(); scroll = 0;
    }
    private void control(GuiGraphics gfx, int cx, int cy, int cw, String label, boolean active, int mx, int my) {
        gfx.fill(cx, cy, cx + cw, cy + 18, active && inside(mx, my, cx, cy, cw, 18) ? colors.hover() : colors.panel());
        gfx.renderOutline(cx, cy, cw, 18, colors.border());
        GuiControlPreviews.drawFittedText(gfx, font, Component.literal(label), cx + 2, cy, cw - 4, 18, 1,
                active ? colors.text() : colors.muted(), true);
    }
    /**
     * Half-open test: points on the right and bottom edges count as outside.
     */
    private static boolean inside(double mx, double my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }
    public record Option(String id, String label) {}
}
