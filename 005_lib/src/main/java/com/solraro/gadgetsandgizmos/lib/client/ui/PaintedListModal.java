/*
 * Draws a scaled, centered modal list over a dimmed screen and routes mouse and key input to it.
 * Every public entry point recomputes the same canvas transform from the screen size, so painting
 * and hit testing share one mapping from screen pixels to panel pixels. Scroll position lives in
 * one ListScrollState, which the constructor and setEntries configure from entry count, row stride
 * and viewport height. Rendering, the wheel, keys and thumb drags all read or move that state. A
 * thumb drag starts in mouseClicked, continues through mouseDragged, and ends in mouseReleased or
 * resetScroll.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Renders and operates one completely painted modal list.
 *
 * <p>The supplied panel is drawn first. Labels, selection artwork, tooltips, and scrolling fill
 * explicit regions within that artwork.
 *
 * @param <T> displayed option type.
 */
public final class PaintedListModal<T> {
    /**
     * Thumb height in panel pixels; the Layout check keeps the scrollbar taller than this, so the
     * thumb travel that thumbTop and dragTo divide by stays positive.
     */
    private static final int THUMB_HEIGHT = 9;
    private final Appearance appearance;
    private final Function<T, Component> label;
    private final Function<T, List<Component>> tooltip;
    private final ListScrollState scroll = new ListScrollState();
    /**
     * Always an immutable list; it starts empty so rendering and hit tests work before setEntries
     * is called.
     */
    private List<T> entries = List.of();
    private boolean dragging;
    /**
     * Distance from the thumb's top edge to the grab point, so the thumb keeps its place relative
     * to the cursor during a drag.
     */
    private double dragOffset;
    /**
     * Null means no selection artwork, and render then uses a fixed 4-pixel label inset;
     * withSelection sets this together with checked, unchecked and selectionInset.
     */
    private Predicate<T> selected;
    private GuiTextureRegion checked;
    private GuiTextureRegion unchecked;
    private int selectionInset;

    /** Creates one renderer from immutable appearance and entry-formatting function. */
    public PaintedListModal(Appearance appearance, Function<T, Component> label,
            Function<T, List<Component>> tooltip) {
        this.appearance = Objects.requireNonNull(appearance);
        this.label = Objects.requireNonNull(label);
        this.tooltip = Objects.requireNonNull(tooltip);
        // Configures scrolling for the empty list, so offsets are defined before the first
        // setEntries call.
        configureScroll();
    }

    /** Replaces the displayed entries; a null list shows no entries. */
    public void setEntries(List<T> values) {
        var next = values == null ? List.<T>of() : values;
        // Equal contents skip the copy, but scrolling is reconfigured either way.
        if (!entries.equals(next)) {
            entries = List.copyOf(next);
        }
        configureScroll();
    }

    /** Displays artwork-defined selection switches with standard text beside them. */
    public PaintedListModal<T> withSelection(Predicate<T> selected, GuiTextureRegion checked,
            GuiTextureRegion unchecked) {
        // The default inset of 24 is the smallest value the four-argument overload accepts.
        return withSelection(selected, checked, unchecked, 24);
    }

    /** Displays selection switches with labels starting at the given inset within each row. */
    public PaintedListModal<T> withSelection(Predicate<T> selected, GuiTextureRegion checked,
            GuiTextureRegion unchecked, int labelInset) {
        // The lower bound keeps labels clear of the 15-pixel switch drawn at x+5. The upper bound
        // leaves at least 5 pixels of label width, because render sizes the label region as row
        // width minus inset minus 4, and Region rejects nonpositive widths. Example: a row 100
        // wide allows insets 24 to 91.
        if (labelInset < 24 || labelInset > appearance.row().width() - THUMB_HEIGHT) {
            throw new IllegalArgumentException("Selection labels must fit beside their artwork");
        }
        this.selected = Objects.requireNonNull(selected);
        this.checked = Objects.requireNonNull(checked);
        this.unchecked = Objects.requireNonNull(unchecked);
        this.selectionInset = labelInset;
        return this;
    }

    /** Returns to the first entry for a newly opened configuration target. */
    public void resetScroll() {
        // Drops any drag in progress so a stale mouseDragged cannot move the scroll for the new
        // target.
        dragging = false;
        scroll.scrollToFraction(0);
    }

    /** Returns the transformed structural bounds of the painted panel. */
    public Region screenBounds(int screenWidth, int screenHeight) {
        var transform = transform(screenWidth, screenHeight);
        // The size is rounded up so that fractional scaled edges stay inside the returned bounds.
        return new Region(transform.x(), transform.y(),
                (int) Math.ceil(appearance.panel().width() * transform.scale()),
                (int) Math.ceil(appearance.panel().height() * transform.scale()));
    }

    /** Draws panel artwork, visible rows, clipped text, and the scroll thumb when scrolling is possible. */
    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
            int mouseX, int mouseY, Component title, Component empty, Component footer,
            Component closeTooltip) {
        var transform = transform(screenWidth, screenHeight);
        // The mouse is converted into unscaled panel coordinates so it can be compared directly
        // with Layout regions.
        var localMouseX = transform.localX(mouseX);
        var localMouseY = transform.localY(mouseY);
        var layout = appearance.layout();
        var colors = appearance.colors();
        // The backdrop covers the whole screen before the pose transform is applied, dimming
        // everything behind the panel.
        graphics.fill(0, 0, screenWidth, screenHeight, colors.backdrop());

        graphics.pose().pushPose();
        graphics.pose().translate(transform.x(), transform.y(), 0);
        graphics.pose().scale(transform.scale(), transform.scale(), 1);
        // The finally block pops the pose even if drawing throws, keeping the pose stack balanced.
        try {
            appearance.panel().draw(graphics, 0, 0);
            drawText(graphics, font, title, layout.title(), 1, colors.primary());
            if (layout.close().contains(localMouseX, localMouseY)) {
                highlight(graphics, layout.close());
            }
            drawText(graphics, font, Component.literal("\u00d7"), layout.close(), 1, colors.primary());
            drawText(graphics, font, footer, layout.footer(), 0.7F, colors.footer());

            var entryRegion = layout.entries();
            // Clipping to the entry region hides the parts of rows scrolled past its top or bottom
            // edge.
            try (var clip = GuiPoseScissor.push(graphics, entryRegion.x(), entryRegion.y(),
                    entryRegion.right(), entryRegion.bottom())) {
                // Starts at the first row the scroll state reports as visible and stops at the
                // first row whose top is at or below the region bottom, so only rows that can show
                // are drawn.
                for (var index = scroll.firstVisibleIndex(); index < entries.size(); index++) {
                    var row = row(index);
                    if (row.y() >= entryRegion.bottom()) {
                        break;
                    }
                    appearance.row().draw(graphics, row.x(), row.y());
                    if (row.contains(localMouseX, localMouseY)) {
                        highlight(graphics, row);
                    }
                    // Without selection the label starts 4 pixels in; with selection it starts at
                    // the inset chosen in withSelection.
                    var inset = selected == null ? 4 : selectionInset;
                    if (selected != null) {
                        var toggle = selected.test(entries.get(index)) ? checked : unchecked;
                        // The switch is 15 by 15 at x+5 and centered vertically: a row 21 high
                        // places it 3 pixels down.
                        toggle.draw(graphics, row.x() + 5, row.y() + ((row.height() - 15) / 2),
                                15, 15);
                    }
                    // The text region is inset 2 pixels top and bottom; Appearance requires rows
                    // at least 5 high, so this height stays positive.
                    drawText(graphics, font, label.apply(entries.get(index)),
                            new Region(row.x() + inset, row.y() + 2, row.width() - inset - 4,
                                    row.height() - 4), 1, colors.primary());
                }
                if (entries.isEmpty()) {
                    drawText(graphics, font, empty, entryRegion, 0.9F, colors.muted());
                }
            }

            // Track and thumb appear only when the content is taller than the viewport. The track
            // is inset one pixel on each side, and the Layout minimum width of 3 keeps it
            // nonempty.
            if (scroll.maximumOffset() > 0) {
                var scrollbar = layout.scrollbar();
                graphics.fill(scrollbar.x() + 1, scrollbar.y(), scrollbar.right() - 1,
                        scrollbar.bottom(), colors.track());
                var thumbY = thumbTop();
                graphics.fill(scrollbar.x(), thumbY, scrollbar.right(), thumbY + THUMB_HEIGHT,
                        colors.thumb());
            }
        } finally {
            graphics.pose().popPose();
        }

        // Tooltips are drawn after the pose is popped, so they use raw screen mouse coordinates
        // and are not scaled with the panel. An entry tooltip takes priority over the close
        // tooltip.
        var entryIndex = entryAt(localMouseX, localMouseY);
        if (entryIndex >= 0) {
            var extra = tooltip.apply(entries.get(entryIndex));
            // A null or empty tooltip list draws nothing.
            if (extra != null && !extra.isEmpty()) {
                graphics.renderTooltip(font, extra, Optional.empty(), mouseX, mouseY);
            }
        } else if (layout.close().contains(localMouseX, localMouseY)) {
            graphics.renderTooltip(font, closeTooltip, mouseX, mouseY);
        }
    }

    /** Handles clicking, track jumping, thumb capture, row selection, and close areas. */
    public boolean mouseClicked(int screenWidth, int screenHeight, double mouseX, double mouseY,
            int button, Consumer<T> selected, Runnable closed) {
        // Any other button is consumed with no effect, so clicks never fall through to the screen
        // beneath.
        if (button != 0) {
            return true;
        }
        var transform = transform(screenWidth, screenHeight);
        var localX = transform.localX(mouseX);
        var localY = transform.localY(mouseY);
        var layout = appearance.layout();
        // Clicking the close area, or anywhere outside the painted panel, closes the modal and
        // clears any drag.
        if (layout.close().contains(localX, localY) || localX < 0 || localY < 0
                || localX >= appearance.panel().width() || localY >= appearance.panel().height()) {
            dragging = false;
            closed.run();
            return true;
        }
        var scrollbar = layout.scrollbar();
        // A hit on the thumb keeps the grab offset; a hit elsewhere on the track centers the thumb
        // under the cursor. dragTo then jumps there at once. Example: clicking 3 pixels below the
        // thumb top sets dragOffset to 3.
        if (scroll.maximumOffset() > 0 && scrollbar.contains(localX, localY)) {
            var thumbY = thumbTop();
            dragOffset = localY >= thumbY && localY < thumbY + THUMB_HEIGHT ? localY - thumbY
                    : THUMB_HEIGHT / 2D;
            dragging = true;
            dragTo(localY);
            return true;
        }
        // Gaps between rows, and clicks below the last row, select nothing.
        var clickedIndex = entryAt(localX, localY);
        if (clickedIndex >= 0) {
            selected.accept(entries.get(clickedIndex));
        }
        return true;
    }

    /** Updates an active thumb drag along the painted track. */
    public boolean mouseDragged(int screenWidth, int screenHeight, double mouseY, int button) {
        // Only a drag begun on the scrollbar with the left button moves the list; X is ignored
        // because the thumb moves only vertically.
        if (dragging && button == 0) {
            dragTo(transform(screenWidth, screenHeight).localY(mouseY));
        }
        return true;
    }

    /** Ends thumb dragging without closing the modal. */
    public boolean mouseReleased() {
        dragging = false;
        return true;
    }

    /** Scrolls over the entries or over the explicit scrollbar itself. */
    public boolean mouseScrolled(int screenWidth, int screenHeight, double mouseX, double mouseY,
            double amount) {
        var transform = transform(screenWidth, screenHeight);
        var localX = transform.localX(mouseX);
        var localY = transform.localY(mouseY);
        var layout = appearance.layout();
        // Wheel input is ignored outside the entry region and the scrollbar. Each wheel unit moves
        // one row stride, and a positive amount scrolls toward the first entry. Example: stride 22
        // and amount 1 call scrollBy(-22).
        if (layout.entries().contains(localX, localY) || layout.scrollbar().contains(localX, localY)) {
            scroll.scrollBy((int) Math.round(-amount * rowStride()));
        }
        return true;
    }

    /** Handles escape and explicit keyboard navigation while the modal owns input. */
    public boolean keyPressed(int keyCode, Runnable closed) {
        // Code 256 closes, 268 and 269 jump to the first and last position, and 267 and 266 move
        // one entry-region height forward or back. Every key, including unlisted ones, is reported
        // as consumed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closed.run();
        } else if (keyCode == GLFW.GLFW_KEY_HOME) {
            scroll.scrollToFraction(0);
        } else if (keyCode == GLFW.GLFW_KEY_END) {
            scroll.scrollToFraction(1);
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll.scrollBy(appearance.layout().entries().height());
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scroll.scrollBy(-appearance.layout().entries().height());
        }
        return true;
    }

    private void configureScroll() {
        // The viewport height is the entry region height, so the maximum offset depends on how far
        // the rows times the stride exceed it.
        scroll.configure(entries.size(), rowStride(), appearance.layout().entries().height());
    }

    private int rowStride() {
        // One row pitch is the row artwork height plus the layout gap.
        return appearance.row().height() + appearance.layout().rowGap();
    }

    private GuiCanvasTransform transform(int screenWidth, int screenHeight) {
        // Every coordinate conversion uses this same fit, so painted positions and hit tests
        // agree.
        return GuiCanvasTransform.fit(appearance.panel().width(), appearance.panel().height(),
                screenWidth, screenHeight, 8);
    }

    private Region row(int index) {
        var entries = appearance.layout().entries();
        // Rows are centered horizontally in the entry region: a region 120 wide with rows 100 wide
        // starts each row 10 pixels in.
        return new Region(entries.x() + ((entries.width() - appearance.row().width()) / 2),
                entries.y() + scroll.rowOffset(index), appearance.row().width(),
                appearance.row().height());
    }

    private int entryAt(double localX, double localY) {
        var entries = appearance.layout().entries();
        if (!entries.contains(localX, localY)) {
            return -1;
        }
        // Turns the pointer into a row index by adding the scroll offset and dividing by the
        // stride. Example: region top 20, offset 30, stride 22 and pointer Y 65 give (65-20+30)/22
        // = 3. The row bounds check then rejects the gap below a row and the margins beside
        // centered rows.
        var index = (int) ((localY - entries.y() + scroll.offset()) / rowStride());
        return index >= 0 && index < this.entries.size() && row(index).contains(localX, localY)
                ? index : -1;
    }

    private int thumbTop() {
        var scrollbar = appearance.layout().scrollbar();
        // Maps the scroll fraction onto the travel left after the thumb. Example: a track at y 10
        // with height 60 and fraction 0.5 gives 10 + round(25.5) = 36.
        return scrollbar.y() + (int) Math.round(scroll.fraction()
                * (scrollbar.height() - THUMB_HEIGHT));
    }

    private void dragTo(double localY) {
        var scrollbar = appearance.layout().scrollbar();
        // The inverse of thumbTop; subtracting dragOffset keeps the grab point under the cursor.
        scroll.scrollToFraction((localY - scrollbar.y() - dragOffset)
                / (scrollbar.height() - THUMB_HEIGHT));
    }

    private static void highlight(GuiGraphics graphics, Region bounds) {
        // A translucent white fill, inset one pixel on each side.
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1,
                0x22FFFFFF);
    }

    private static void drawText(GuiGraphics graphics, Font font, Component text, Region bounds,
            float maximumScale, int color) {
        // Text is scaled down to fit both dimensions but never above maximumScale. The width is
        // floored at 1 so empty text does not divide by zero. Example: a 200-pixel label in a 100
        // by 12 box with a maximum of 1 draws at 0.5.
        var widthScale = (float) bounds.width() / Math.max(1, font.width(text));
        var heightScale = (float) bounds.height() / font.lineHeight;
        var scale = Math.min(maximumScale, Math.min(widthScale, heightScale));
        graphics.pose().pushPose();
        // Translating to the box center and drawing at minus half the text size centers the text
        // at any scale.
        graphics.pose().translate(bounds.x() + (bounds.width() / 2F),
                bounds.y() + (bounds.height() / 2F), 1);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, -font.width(text) / 2, -font.lineHeight / 2, color, true);
        graphics.pose().popPose();
    }

    /** Axis-aligned source-pixel rectangle. */
    public record Region(int x, int y, int width, int height) {
        /** Creates one nonempty rectangle for structural modal controls. */
        public Region {
            // Positive sizes keep right() and bottom() beyond x and y, which every containment
            // test and text fit relies on.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("GUI regions must have positive dimensions");
            }
        }

        /** Returns the exclusive right edge. */
        public int right() {
            return x + width;
        }

        /** Returns the exclusive bottom edge. */
        public int bottom() {
            return y + height;
        }

        /** Tests a point beneath the exclusive right and bottom edges. */
        public boolean contains(double pointX, double pointY) {
            // Right and bottom edges are exclusive, so adjacent regions never share a point.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /** Immutable structural areas and entry pitch for a painted list. */
    public record Layout(Region title, Region entries, Region close, Region footer,
            Region scrollbar, int rowGap) {
        /** Creates one valid layout with a nonnegative row gap and a usable scrollbar. */
        public Layout {
            Objects.requireNonNull(title);
            Objects.requireNonNull(entries);
            Objects.requireNonNull(close);
            Objects.requireNonNull(footer);
            Objects.requireNonNull(scrollbar);
            // The scrollbar must be taller than the thumb so its travel is positive, and at least
            // 3 wide so the one-pixel track inset leaves width.
            if (rowGap < 0 || scrollbar.height() <= THUMB_HEIGHT || scrollbar.width() < 3) {
                throw new IllegalArgumentException(
                        "List gaps and scrollbar dimensions must be usable");
            }
        }
    }

    /** Exact ARGB colors for overlay-only elements. */
    public record Colors(int backdrop, int primary, int muted, int footer, int track, int thumb) {}

    /** Artwork and layout regions for a painted list modal. */
    public record Appearance(GuiTextureRegion panel, GuiTextureRegion row, Layout layout,
            Colors colors) {
        /** Creates one validated appearance contract. */
        public Appearance {
            Objects.requireNonNull(panel);
            Objects.requireNonNull(row);
            Objects.requireNonNull(layout);
            Objects.requireNonNull(colors);
            // Every structural region must lie fully inside the panel artwork.
            for (var region : List.of(layout.title(), layout.entries(), layout.close(),
                    layout.footer(), layout.scrollbar())) {
                if (region.x() < 0 || region.y() < 0 || region.right() > panel.width()
                        || region.bottom() > panel.height()) {
                    throw new IllegalArgumentException(
                            "List controls must fit inside the painted panel");
                }
            }
            // Rows must fit within the entry region width so that centering in row() never starts
            // left of it. A height of at least 5 keeps the label region positive after its 2-pixel
            // insets.
            if (row.width() < THUMB_HEIGHT || row.height() < 5 || row.width() > layout.entries().width()) {
                throw new IllegalArgumentException("Entry backgrounds must fit inside the list");
            }
        }
    }
}
