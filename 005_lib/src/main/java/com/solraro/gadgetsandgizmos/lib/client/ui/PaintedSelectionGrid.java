/*
 * Shows a search-filtered set of options as painted cards in a three-by-two window that scrolls
 * one card row at a time. entries holds the full list, filtered holds the matches of the compiled
 * search predicate, and row holds the first visible card row. refresh recomputes filtered and
 * clamps row, and configure copies row and the maximum row into the GuiScrollbar before it is
 * drawn or asked about input. open must run before any search call does anything, since the edit
 * box is created there and every search use checks for null. Rendering and hit testing both place
 * cards through entryBounds, so they agree on which option fills each slot.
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
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Two-row, three-column icon-and-label choice grid with integrated search and scrolling.
 *
 * @param <T> displayed option type.
 */
public final class PaintedSelectionGrid<T> {
    /** Number of selectable columns. */
    public static final int COLUMNS = 3;
    /** Number of selectable rows. */
    public static final int ROWS = 2;
    /** Number of selectable entries visible without scrolling. */
    public static final int VISIBLE_ENTRIES = COLUMNS * ROWS;

    private final Appearance appearance;
    private final Function<T, Component> label;
    private final Function<T, ItemStack> icon;
    private final Function<T, List<Component>> tooltip;
    /**
     * Maps each option to the data the compiled search predicate tests.
     */
    private final Function<T, ItemSearchQuery.Entry> searchable;
    private final GuiScrollbar scrollbar = new GuiScrollbar(0xFF202020, 0xFFE5BA64);
    private List<T> entries = List.of();
    /**
     * Immutable list of the entries that match filter, kept in the order of entries.
     */
    private List<T> filtered = List.of();
    /**
     * Starts by accepting every entry, so filtered equals entries until a query is typed.
     */
    private Predicate<ItemSearchQuery.Entry> filter = entry -> true;
    /**
     * Null until open supplies a font.
     */
    private EditBox search;
    /**
     * Index of the top visible card row, not of an entry; kept between 0 and maximum().
     */
    private int row;
    private ThumbnailRenderer<T> thumbnails;

    /**
     * Creates a grid from immutable layout metadata and per-option accessors.
     *
     * @param appearance grid, card, and search geometry.
     * @param label displayed name for a card.
     * @param icon representative stack for a card.
     * @param tooltip hover tooltip for a card.
     * @param searchable neutral match data for a card.
     */
    public PaintedSelectionGrid(Appearance appearance, Function<T, Component> label,
            Function<T, ItemStack> icon, Function<T, List<Component>> tooltip,
            Function<T, ItemSearchQuery.Entry> searchable) {
        this.appearance = Objects.requireNonNull(appearance);
        this.label = Objects.requireNonNull(label);
        this.icon = Objects.requireNonNull(icon);
        this.tooltip = Objects.requireNonNull(tooltip);
        this.searchable = Objects.requireNonNull(searchable);
    }

    /**
     * Allocates the search control when this screen has a font and becomes visible.
     *
     * @param font screen font used by the search box.
     */
    public void open(Font font) {
        var region = appearance.search();
        // The edit box is inset 3 pixels on each side of the painted search area; Appearance
        // requires that area to be wider and taller than 6, so these sizes stay positive.
        search = new EditBox(font, region.x() + 3, region.y() + 3, region.width() - 6,
                region.height() - 6, Component.translatable("gadgetsngizmos.text.search_entries"));
        search.setBordered(false);
        search.setMaxLength(256);
        search.setTextColor(0xFFFFFFFF);
        search.setHint(Component.translatable("gadgetsngizmos.text.search"));
        search.setFocused(true);
        // Every edit recompiles the query, returns to the top row and resets the scrollbar before
        // refiltering, so a narrower result never keeps an out-of-range scroll.
        search.setResponder(query -> {
            filter = ItemSearchQuery.compile(query);
            row = 0;
            scrollbar.reset();
            refresh();
        });
        // Runs after the responder is installed, so the empty query goes through the same compile
        // and refresh path as typed text.
        search.setValue("");
    }

    /**
     * Replaces the underlying option list and reapplies the current search filter.
     *
     * @param values replacement options.
     */
    public void setEntries(List<T> values) {
        // List.copyOf rejects a null list or null elements. An unchanged list returns early and
        // keeps the current scroll row.
        var next = List.copyOf(values);
        if (entries.equals(next)) {
            return;
        }
        entries = next;
        refresh();
    }

    /**
     * Returns current search results in display order.
     *
     * @return immutable filtered entries.
     */
    public List<T> filteredEntries() {
        return filtered;
    }

    /**
     * Draws a supplemental representation within each card's icon area.
     *
     * @param renderer representation drawing callback receiving the thumbnail bounds and entry.
     * @return this grid for fluent setup after construction.
     */
    public PaintedSelectionGrid<T> withThumbnails(ThumbnailRenderer<T> renderer) {
        thumbnails = Objects.requireNonNull(renderer);
        return this;
    }

    /**
     * Scrolls to the complete row containing the first matching option.
     *
     * @param predicate visible option selector.
     */
    public void ensureVisible(Predicate<T> predicate) {
        for (var index = 0; index < filtered.size(); index++) {
            if (!predicate.test(filtered.get(index))) {
                continue;
            }
            // Picks the smallest scroll change that shows the match: a match above the window
            // becomes the top row, and one below it becomes the bottom row. Example: index 10 is
            // row 3, so from row 0 the window moves to row 2. With no match the row is unchanged.
            var targetRow = index / COLUMNS;
            if (targetRow < row) {
                row = targetRow;
            } else if (targetRow >= row + ROWS) {
                row = targetRow - ROWS + 1;
            }
            // Pushes the new row into the scrollbar so the thumb matches it.
            configure();
            return;
        }
    }

    /**
     * Transfers keyboard focus to the painted search field.
     *
     * @param active whether search receives typed input.
     */
    public void setSearchFocused(boolean active) {
        if (search != null) {
            search.setFocused(active);
        }
    }

    /** Ends an active scrollbar drag. */
    public void mouseReleased() {
        scrollbar.mouseReleased();
    }

    /**
     * Scrolls by one row and clamps to the available page range.
     *
     * @param amount signed wheel movement.
     */
    public void mouseScrolled(double amount) {
        // Only the sign of amount matters, so one wheel event moves exactly one row; a positive
        // amount moves toward the first row.
        row = Math.clamp(row - (int) Math.signum(amount), 0, maximum());
        configure();
    }

    /**
     * Moves the scrollbar thumb to the transformed screen position.
     *
     * @param transform active GUI transform.
     * @param mouseY screen mouse Y.
     * @param button Minecraft pointer button.
     */
    public void mouseDragged(GuiCanvasTransform transform, double mouseY, int button) {
        // The scrollbar receives the current maximum and row before it interprets the drag. Its
        // value is adopted only when it reports the drag as handled.
        configure();
        if (scrollbar.mouseDragged(transform.localY(mouseY), button)) {
            row = scrollbar.value();
        }
    }

    /**
     * Forwards an edit-box key to focused search.
     *
     * @param keyCode Minecraft key code.
     * @param scanCode device scan code.
     * @param modifiers keyboard modifiers.
     */
    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the edit box only while it is focused; otherwise they are dropped here.
        if (search != null && search.isFocused()) {
            search.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    /**
     * Forwards text to focused search.
     *
     * @param character typed character.
     * @param modifiers keyboard modifiers.
     */
    public void charTyped(char character, int modifiers) {
        if (search != null && search.isFocused()) {
            search.charTyped(character, modifiers);
        }
    }

    /**
     * Renders search, visible cards, and the scrollbar and records UI regions for each element.
     *
     * @param graphics active drawing sink.
     * @param font font used for labels and tooltips.
     * @param transform active GUI transform.
     * @param mouseX screen mouse X.
     * @param mouseY screen mouse Y.
     * @param selected predicate describing the currently checked option.
     * @param emptyLabel text shown when no entry matches.
     */
    public void render(GuiGraphics graphics, Font font, GuiCanvasTransform transform, int mouseX,
            int mouseY, Predicate<T> selected, Component emptyLabel) {
        var localX = transform.localX(mouseX);
        var localY = transform.localY(mouseY);
        // The card under the pointer; its tooltip is drawn after the pose is restored.
        T hovered = null;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(transform.x(), transform.y(), 0);
            graphics.pose().scale(transform.scale(), transform.scale(), 1);
            if (search != null) {
                // The mouse is passed in local coordinates because the box is drawn inside the
                // scaled pose.
                search.render(graphics, (int) localX, (int) localY, 0);
            }
            UiRegions.markText(graphics, "search", appearance.search().x(), appearance.search().y(),
                    appearance.search().width(), appearance.search().height(),
                    search == null ? "" : search.getValue());
            UiRegions.mark(graphics, "grid", appearance.grid().x(), appearance.grid().y(),
                    appearance.grid().width(), appearance.grid().height());
            for (var visible = 0; visible < VISIBLE_ENTRIES; visible++) {
                // Visible slot 0 to 5 maps to filtered index row*3+slot. The loop stops at the
                // first slot past the end of the filtered list, leaving later slots empty.
                // Example: 10 matches on row 2 fill slots 0 to 3 with indices 6 to 9.
                var index = row * COLUMNS + visible;
                if (index >= filtered.size()) {
                    break;
                }
                var option = filtered.get(index);
                var bounds = entryBounds(appearance.grid(), appearance.card().background(), visible);
                drawCard(graphics, font, appearance.card(), bounds, icon.apply(option),
                        label.apply(option), selected.test(option), localX, localY);
                if (thumbnails != null) {
                    // The thumbnail is drawn after the card, so it lies over the card's icon area.
                    thumbnails.draw(graphics, at(bounds, appearance.card().icon()), option);
                }
                if (bounds.contains(localX, localY)) {
                    hovered = option;
                }
                UiRegions.mark(graphics, "entry/" + UiRegions.slug(label.apply(option).getString()),
                        bounds.x(), bounds.y(), bounds.width(), bounds.height());
            }
            // Refreshes the scrollbar from filtered and row every frame, so it reflects filter
            // changes made since the last input.
            configure();
            scrollbar.render(graphics);
            // With no matches, a gray fitted line replaces the cards at the top of the grid.
            if (filtered.isEmpty()) {
                GuiControlPreviews.drawFittedText(graphics, font, emptyLabel,
                        appearance.grid().x() + 3, appearance.grid().y() + 3,
                        appearance.grid().width() - 6, 16, 0.8F, 0xFFAAAAAA, false);
            }
        } finally {
            graphics.pose().popPose();
        }
        // Tooltips use raw screen coordinates after popPose; a hovered card takes priority over
        // the search hint.
        if (hovered != null) {
            graphics.renderComponentTooltip(font, tooltip.apply(hovered), mouseX, mouseY);
        } else if (appearance.search().contains(localX, localY)) {
            graphics.renderTooltip(font,
                    Component.translatable("gadgetsngizmos.text.search_name_id_mod_or_tag"), mouseX,
                    mouseY);
        }
    }

    /**
     * Handles search focus, scrollbar capture, and visible-card selection.
     *
     * @param transform active GUI transform.
     * @param mouseX raw screen mouse X.
     * @param mouseY raw screen mouse Y.
     * @param button raw Minecraft button.
     * @param choose receiver for an activated option.
     * @return whether this grid consumed the click.
     */
    public boolean mouseClicked(GuiCanvasTransform transform, double mouseX, double mouseY,
            int button, Consumer<T> choose) {
        // Other buttons are consumed with no effect.
        if (button != 0) {
            return true;
        }
        var localX = transform.localX(mouseX);
        var localY = transform.localY(mouseY);
        // A click outside the search area drops its focus; a click inside goes only to the edit
        // box.
        setSearchFocused(appearance.search().contains(localX, localY));
        if (search != null && search.isFocused()) {
            search.mouseClicked(localX, localY, button);
            return true;
        }
        configure();
        // Configuring just before the test makes the scrollbar check against the current page
        // count; a captured click adopts its value as the top row.
        if (scrollbar.mouseClicked(localX, localY, button)) {
            row = scrollbar.value();
            return true;
        }
        // Checks only slots that hold an entry, using the same slot-to-index rule as render. The
        // click is consumed whether or not a card is hit.
        for (var visible = 0; visible < VISIBLE_ENTRIES; visible++) {
            var index = row * COLUMNS + visible;
            if (index >= filtered.size()) {
                break;
            }
            var bounds = entryBounds(appearance.grid(), appearance.card().background(), visible);
            if (bounds.contains(localX, localY)) {
                choose.accept(filtered.get(index));
                return true;
            }
        }
        return true;
    }

    /**
     * Computes a card bounds from a measured background and one visible-entry slot.
     *
     * @param grid painted choice-grid area.
     * @param background measured card background to center.
     * @param slot zero-based visible entry number.
     * @return transformed card bounds.
     */
    public static PaintedListModal.Region entryBounds(PaintedListModal.Region grid,
            GuiTextureRegion background, int slot) {
        // Integer division splits the grid into three columns and two rows; each card is centered
        // horizontally in its cell and aligned to the cell top. Example: grid width 150 and card
        // width 40 give 50-pixel cells, so slot 4 (column 1, row 1) starts at grid.x + 55 and one
        // cell height below grid.y.
        var cellWidth = grid.width() / COLUMNS;
        var cellHeight = grid.height() / ROWS;
        var column = slot % COLUMNS;
        var rowSlot = slot / COLUMNS;
        return new PaintedListModal.Region(
                grid.x() + (column * cellWidth) + ((cellWidth - background.width()) / 2),
                grid.y() + (rowSlot * cellHeight), background.width(), background.height());
    }

    /**
     * Draws one painted card with checkbox, a layer-aware icon, wrapped text, and hover state.
     *
     * @param graphics active drawing sink.
     * @param font label font.
     * @param appearance measured child layout.
     * @param bounds painted card bounds in transformed coordinates.
     * @param icon representative stack.
     * @param label two-line maximum label.
     * @param selected checkbox state.
     * @param mouseX local mouse X.
     * @param mouseY local mouse Y.
     */
    public static void drawCard(GuiGraphics graphics, Font font, CardAppearance appearance,
            PaintedListModal.Region bounds, ItemStack icon, Component label, boolean selected,
            double mouseX, double mouseY) {
        appearance.background().draw(graphics, bounds.x(), bounds.y());
        if (bounds.contains(mouseX, mouseY)) {
            // The hover fill is inset one pixel on each side.
            graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1,
                    0x18FFFFFF);
        }
        var checkbox = at(bounds, appearance.checkbox());
        // The tick is drawn only when selected; an unselected card shows only the background
        // artwork under the checkbox region.
        if (selected) {
            appearance.tick().draw(graphics, checkbox.x(), checkbox.y(), checkbox.width(),
                    checkbox.height());
        }
        var iconBounds = at(bounds, appearance.icon());
        LayeredItemRenderer.renderVisible(graphics, icon, iconBounds.x(), iconBounds.y(),
                iconBounds.width());

        var labelBounds = at(bounds, appearance.label());
        // The wrap width is divided by 0.6 because lines are drawn at 0.6 scale: a label area 60
        // pixels wide wraps at 100 unscaled pixels. At most two lines are drawn, and the rest are
        // dropped.
        List<FormattedCharSequence> wrapped = font.split(label, (int) (labelBounds.width() / 0.6F));
        graphics.pose().pushPose();
        // The finally block keeps the pose stack balanced if drawing throws.
        try {
            graphics.pose().translate(labelBounds.x(), labelBounds.y(), 1);
            graphics.pose().scale(0.6F, 0.6F, 1);
            for (var line = 0; line < Math.min(2, wrapped.size()); line++) {
                graphics.drawString(font, wrapped.get(line), 0, line * font.lineHeight, 0xFFFFFFFF,
                        false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private void refresh() {
        // Recomputes the matches and clamps row, so a shorter result never leaves the window past
        // its last row.
        filtered = entries.stream().filter(entry -> filter.test(searchable.apply(entry))).toList();
        row = Math.clamp(row, 0, maximum());
    }

    private int maximum() {
        // The number of card rows, rounded up, minus the two visible rows, never negative.
        // Example: 10 matches form 4 rows, so the top row ranges from 0 to 2; 6 or fewer matches
        // give 0.
        return Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) - ROWS);
    }

    private void configure() {
        var region = appearance.scrollbar();
        // Copies the painted scrollbar region, the maximum row and the current row into the
        // GuiScrollbar.
        scrollbar.configure(region.x(), region.y(), region.width(), region.height(), maximum(), row);
    }

    private static PaintedListModal.Region at(PaintedListModal.Region parent,
            PaintedListModal.Region child) {
        // Child regions are offsets from the parent's top-left corner.
        return new PaintedListModal.Region(parent.x() + child.x(), parent.y() + child.y(),
                child.width(), child.height());
    }

    /** Optional non-item visual representation for a selectable option. */
    @FunctionalInterface
    public interface ThumbnailRenderer<T> {
        /**
         * Draws one option thumbnail within measured bounds.
         *
         * @param graphics active drawing sink.
         * @param bounds absolute thumbnail bounds.
         * @param entry option receiving the representation.
         */
        void draw(GuiGraphics graphics, PaintedListModal.Region bounds, T entry);
    }

    /** Measured child regions inside a painted card. */
    public record CardAppearance(GuiTextureRegion background, GuiTextureRegion tick,
            PaintedListModal.Region checkbox, PaintedListModal.Region icon,
            PaintedListModal.Region label) {
        /** Creates a validated card layout. */
        public CardAppearance {
            Objects.requireNonNull(background);
            Objects.requireNonNull(tick);
            // List.of rejects null regions, and each region must lie inside the card background,
            // measured from its top-left corner.
            for (var region : List.of(checkbox, icon, label)) {
                if (region.x() < 0 || region.y() < 0
                        || region.right() > background.width()
                        || region.bottom() > background.height()) {
                    throw new IllegalArgumentException(
                            "Card controls must fit inside their background");
                }
            }
        }
    }

    /** Complete measured geometry of the modal grid. */
    public record Appearance(CardAppearance card, PaintedListModal.Region grid,
            PaintedListModal.Region search, PaintedListModal.Region scrollbar) {
        /** Creates a validated appearance whose grid cells fit the card background. */
        public Appearance {
            Objects.requireNonNull(card);
            Objects.requireNonNull(grid);
            Objects.requireNonNull(search);
            Objects.requireNonNull(scrollbar);
            // Each grid cell, after integer division, must hold a whole card, so entryBounds never
            // produces negative centering offsets or overlapping cards. The search area must
            // exceed 6 pixels in each direction so the edit box keeps a positive size after its
            // 3-pixel insets.
            if (grid.width() / COLUMNS < card.background().width()
                    || grid.height() / ROWS < card.background().height()
                    || search.width() <= 6 || search.height() <= 6
                    || scrollbar.height() <= 12) {
                throw new IllegalArgumentException(
                        "Selection grid must fit six cards and usable search and scroll controls");
            }
        }
    }
}
