/*
 * A searchable grid shows a window of three columns by two rows of cards and scrolls one row at a
 * time. Each card has a tick, an item icon and up to two label lines. setEntries supplies the full
 * list. The search box's responder compiles the typed text into a filter, and refresh derives the
 * filtered list and clamps the first visible row. row is shared by render and mouseClicked, and it
 * is changed by scrolling, the scrollbar, ensureVisible and search. configure copies row and the
 * maximum into the scrollbar before it draws or handles input. The edit box exists only after
 * open, so search input does nothing before that. Mouse positions are converted to canvas-local
 * space through GuiCanvasTransform.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class PaintedSelectionGrid<T> {

    public static final int COLUMNS = 3;
    public static final int ROWS = 2;
    public static final int VISIBLE_ENTRIES = COLUMNS * ROWS;

    public record CardAppearance(
            GuiTextureRegion background,
            GuiTextureRegion tick,
            PaintedListModal.Region checkbox,
            PaintedListModal.Region icon,
            PaintedListModal.Region label) {

        public CardAppearance {
            background = Objects.requireNonNull(background);
            tick = Objects.requireNonNull(tick);
            // The regions are offsets from the card's top-left corner, so each must lie inside the
            // background; List.of also rejects a null region.
            for (PaintedListModal.Region region : List.of(checkbox, icon, label)) {
                if (region.x() < 0
                        || region.y() < 0
                        || region.right() > background.width()
                        || region.bottom() > background.height()) {
                    throw new IllegalArgumentException(
                            "Card controls must fit inside their background");
                }
            }
        }
    }

    public record Appearance(
            CardAppearance card,
            PaintedListModal.Region grid,
            PaintedListModal.Region search,
            PaintedListModal.Region scrollbar) {

        public Appearance {
            Objects.requireNonNull(card);
            Objects.requireNonNull(grid);
            Objects.requireNonNull(search);
            Objects.requireNonNull(scrollbar);
            // Each cell (integer grid width / 3 by height / 2) must hold a whole card. The search
            // region must exceed 6 pixels because the edit box is inset 3 on each side. The
            // scrollbar track must be taller than 12.
            if (grid.width() / COLUMNS < card.background().width()
                    || grid.height() / ROWS < card.background().height()
                    || search.width() <= 6
                    || search.height() <= 6
                    || scrollbar.height() <= 12) {
                throw new IllegalArgumentException(
                        "Selection grid must fit six cards and usable search and scroll controls");
            }
        }
    }

    private final Appearance appearance;
    private final Function<T, Component> label;
    private final Function<T, ItemStack> icon;
    private final Function<T, List<Component>> tooltip;
    private final Function<T, ItemSearchQuery.Entry> searchable;
    /**
     * One scrollbar is reused; configure reloads its range and value from row before each use.
     */
    private final GuiScrollbar scrollbar = new GuiScrollbar(0xFF202020, 0xFFE5BA64);

    /**
     * entries is the full list and filtered is the subset matching the current search; both are
     * immutable lists that are replaced, never changed in place.
     */
    private List<T> entries = List.of();
    private List<T> filtered = List.of();
    private Predicate<ItemSearchQuery.Entry> filter = entry -> true;
    private EditBox search;
    /**
     * Index of the first visible grid row, kept between 0 and maximum().
     */
    private int row;
    private ThumbnailRenderer<T> thumbnails;

    @FunctionalInterface
    public interface ThumbnailRenderer<T> {
        void draw(GuiGraphics graphics, PaintedListModal.Region card, T entry);
    }

    public PaintedSelectionGrid(
            Appearance appearance,
            Function<T, Component> label,
            Function<T, ItemStack> icon,
            Function<T, List<Component>> tooltip,
            Function<T, ItemSearchQuery.Entry> searchable) {
        this.appearance = Objects.requireNonNull(appearance);
        this.label = Objects.requireNonNull(label);
        this.icon = Objects.requireNonNull(icon);
        this.tooltip = Objects.requireNonNull(tooltip);
        this.searchable = Objects.requireNonNull(searchable);
    }

    public void open(Font font) {
        PaintedListModal.Region field = appearance.search();
        // The box sits 3 pixels inside the search region in canvas-local coordinates, because
        // render draws it under the canvas transform.
        search = new EditBox(
                font,
                field.x() + 3,
                field.y() + 3,
                field.width() - 6,
                field.height() - 6,
                Component.translatable("gadgetsngizmos.text.search_entries"));
        search.setBordered(false);
        search.setMaxLength(256);
        search.setTextColor(0xFFFFFFFF);
        search.setHint(Component.translatable("gadgetsngizmos.text.search"));
        search.setFocused(true);
        // Every text change returns to the top row and resets the scrollbar before filtering
        // again.
        search.setResponder(value -> {
            filter = ItemSearchQuery.compile(value);
            row = 0;
            scrollbar.reset();
            refresh();
        });
        // Setting the value after the responder is installed runs it once, giving an empty-query
        // filter and a first filtered list.
        search.setValue("");
    }

    public void setEntries(List<T> nextEntries) {
        // The copy keeps caller changes out and rejects null elements. An equal list returns
        // early, leaving the filter result and scroll row untouched.
        List<T> copied = List.copyOf(nextEntries);
        if (entries.equals(copied)) {
            return;
        }
        entries = copied;
        refresh();
    }

    public List<T> filteredEntries() {
        return filtered;
    }

    public PaintedSelectionGrid<T> withThumbnails(ThumbnailRenderer<T> thumbnails) {
        this.thumbnails = Objects.requireNonNull(thumbnails);
        return this;
    }

    /**
     * Only the first match counts, and the grid scrolls as little as possible. Example: a match at
     * index 10 is in row 3. From row 0 the grid moves to row 3 - 2 + 1 = 2, putting it on the
     * bottom visible row. With no match nothing changes.
     */
    public void ensureVisible(Predicate<T> matches) {
        for (int index = 0; index < filtered.size(); index++) {
            if (!matches.test(filtered.get(index))) {
                continue;
            }
            int matchRow = index / COLUMNS;
            if (matchRow < row) {
                row = matchRow;
            } else if (matchRow >= row + ROWS) {
                row = matchRow - ROWS + 1;
            }
            configure();
            return;
        }
    }

    public void setSearchFocused(boolean focused) {
        if (search != null) {
            search.setFocused(focused);
        }
    }

    public void mouseReleased() {
        scrollbar.mouseReleased();
    }

    public void mouseScrolled(double deltaY) {
        // Each event moves exactly one row whatever the delta size; a positive delta moves toward
        // the top.
        row = Math.clamp(row - (int) Math.signum(deltaY), 0, maximum());
        configure();
    }

    public void mouseDragged(GuiCanvasTransform canvas, double mouseY, int button) {
        // The scrollbar is configured first so a drag works against the current maximum and row.
        configure();
        if (scrollbar.mouseDragged(canvas.localY(mouseY), button)) {
            row = scrollbar.value();
        }
    }

    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        if (search != null && search.isFocused()) {
            search.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    public void charTyped(char codePoint, int modifiers) {
        if (search != null && search.isFocused()) {
            search.charTyped(codePoint, modifiers);
        }
    }

    public void render(
            GuiGraphics graphics,
            Font font,
            GuiCanvasTransform canvas,
            int mouseX,
            int mouseY,
            Predicate<T> selected,
            Component empty) {
        // Hit tests run in canvas space. The tooltips below use the raw screen coordinates because
        // they draw after the transform is popped.
        double localMouseX = canvas.localX(mouseX);
        double localMouseY = canvas.localY(mouseY);
        T hoveredEntry = null;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(canvas.x(), canvas.y(), 0.0F);
            graphics.pose().scale(canvas.scale(), canvas.scale(), 1.0F);
            if (search != null) {
                search.render(graphics, (int) localMouseX, (int) localMouseY, 0.0F);
            }
            for (int slot = 0; slot < VISIBLE_ENTRIES; slot++) {
                // Slot 0..5 is the position in the visible window; index is the position in the
                // filtered list.
                int index = row * COLUMNS + slot;
                if (index >= filtered.size()) {
                    break;
                }
                T entry = filtered.get(index);
                PaintedListModal.Region card = entryBounds(
                        appearance.grid(),
                        appearance.card().background(),
                        slot);
                drawCard(graphics,
                        font,
                        appearance.card(),
                        card,
                        icon.apply(entry),
                        label.apply(entry),
                        selected.test(entry),
                        localMouseX,
                        localMouseY);
                // The thumbnail is painted over the icon area after the card, so it covers the
                // item icon.
                if (thumbnails != null) {
                    thumbnails.draw(graphics, at(card, appearance.card().icon()), entry);
                }
                if (card.contains(localMouseX, localMouseY)) {
                    hoveredEntry = entry;
                }
            }
            // Configured just before drawing so the scrollbar shows the current row and range.
            configure();
            scrollbar.render(graphics);
            if (filtered.isEmpty()) {
                GuiControlPreviews.drawFittedText(
                        graphics,
                        font,
                        empty,
                        appearance.grid().x() + 3,
                        appearance.grid().y() + 3,
                        appearance.grid().width() - 6,
                        16,
                        0.8F,
                        0xFFAAAAAA,
                        false);
            }
        } finally {
            graphics.pose().popPose();
        }
        // Tooltips draw after popPose, in unscaled screen space. A hovered card takes precedence
        // over the search hint.
        if (hoveredEntry != null) {
            graphics.renderComponentTooltip(font, tooltip.apply(hoveredEntry), mouseX, mouseY);
        } else if (appearance.search().contains(localMouseX, localMouseY)) {
            graphics.renderTooltip(
                    font,
                    Component.translatable("gadgetsngizmos.text.search_name_id_mod_or_tag"),
                    mouseX,
                    mouseY);
        }
    }

    public boolean mouseClicked(
            GuiCanvasTransform canvas, double mouseX, double mouseY, int button, Consumer<T> add) {
        // Every click is reported as handled; non-left buttons do nothing else.
        if (button != 0) {
            return true;
        }
        double localX = canvas.localX(mouseX);
        double localY = canvas.localY(mouseY);
        // Any left click focuses the search box if it lands inside it and unfocuses it otherwise.
        setSearchFocused(appearance.search().contains(localX, localY));
        if (search != null && search.isFocused()) {
            search.mouseClicked(localX, localY, button);
            return true;
        }
        configure();
        // The scrollbar is checked before the cards, and a hit there moves the grid to the
        // scrollbar's row.
        if (scrollbar.mouseClicked(localX, localY, button)) {
            row = scrollbar.value();
            return true;
        }
        for (int slot = 0; slot < VISIBLE_ENTRIES; slot++) {
            int index = row * COLUMNS + slot;
            if (index >= filtered.size()) {
                break;
            }
            if (entryBounds(appearance.grid(), appearance.card().background(), slot)
                    .contains(localX, localY)) {
                add.accept(filtered.get(index));
                return true;
            }
        }
        return true;
    }

    public static PaintedListModal.Region entryBounds(
            PaintedListModal.Region grid, GuiTextureRegion background, int slot) {
        // Cards are centred horizontally in their cell and aligned to the cell's top. Example: a
        // grid 120 wide with 36-wide cards has 40-wide cells. Slot 4 (column 1, row 1) is at x =
        // grid.x + 40 + 2 and y = grid.y + cellHeight.
        int cellWidth = grid.width() / COLUMNS;
        int cellHeight = grid.height() / ROWS;
        return new PaintedListModal.Region(
                grid.x()
                        + (slot % COLUMNS) * cellWidth
                        + (cellWidth - background.width()) / 2,
                grid.y() + (slot / COLUMNS) * cellHeight,
                background.width(),
                background.height());
    }

    public static void drawCard(
            GuiGraphics graphics,
            Font font,
            CardAppearance appearance,
            PaintedListModal.Region bounds,
            ItemStack stack,
            Component label,
            boolean selected,
            double mouseX,
            double mouseY) {
        appearance.background().draw(graphics, bounds.x(), bounds.y());
        if (bounds.contains(mouseX, mouseY)) {
            graphics.fill(
                    bounds.x() + 1,
                    bounds.y() + 1,
                    bounds.right() - 1,
                    bounds.bottom() - 1,
                    0x18FFFFFF);
        }
        PaintedListModal.Region check = at(bounds, appearance.checkbox());
        if (selected) {
            appearance.tick().draw(graphics, check.x(), check.y(), check.width(), check.height());
        }
        PaintedListModal.Region item = at(bounds, appearance.icon());
        LayeredItemRenderer.renderVisible(
                graphics, stack, item.x(), item.y(), item.width());
        PaintedListModal.Region text = at(bounds, appearance.label());
        // The label is drawn at 0.6 scale, so the wrap width is divided by 0.6 to fill the region.
        // At most two lines are drawn, 9 scaled units apart.
        var lines = font.split(label, (int) (text.width() / 0.6F));
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(text.x(), text.y(), 1.0F);
            graphics.pose().scale(0.6F, 0.6F, 1.0F);
            for (int line = 0; line < Math.min(2, lines.size()); line++) {
                graphics.drawString(
                        font, lines.get(line), 0, line * 9, 0xFFFFFFFF, false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private void refresh() {
        filtered = entries.stream()
                .filter(entry -> filter.test(searchable.apply(entry)))
                .toList();
        row = Math.clamp(row, 0, maximum());
    }

    private int maximum() {
        // The last first-row value shows the final two rows. Seven entries make 3 rows, so the
        // maximum is 1; six or fewer give 0.
        return Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) - ROWS);
    }

    private void configure() {
        PaintedListModal.Region track = appearance.scrollbar();
        scrollbar.configure(
                track.x(), track.y(), track.width(), track.height(), maximum(), row);
    }

    private static PaintedListModal.Region at(
            PaintedListModal.Region parent, PaintedListModal.Region child) {
        // Turns a card-relative child region into absolute coordinates by offsetting it by the
        // card's position.
        return new PaintedListModal.Region(
                parent.x() + child.x(),
                parent.y() + child.y(),
                child.width(),
                child.height());
    }
}
