/*
 * Draws a modal panel that lists entries, each with an icon, a label, a rename control and a
 * remove control, and routes mouse, wheel, key and character input to it. Every screen coordinate
 * is mapped through one GuiCanvasTransform fitted to the panel, so drawing and hit tests share the
 * same logical space. ListScrollState is configured from the entry count, row stride and list
 * height, and supplies row offsets, the first visible index and the thumb fraction. Renaming opens
 * an InlineTextEditor in screen space over the label, and it receives input first while it is
 * open. Entries<T> performs renames and removals, but the shown list changes only through
 * setEntries.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Renders a painted modal whose entries can be renamed inline or removed.
 * The shared {@link ListScrollState} keeps clipping, thumb geometry,
 * Page Up, Page Down, Home, End, and wheel movement aligned with their pixels.
 */
public final class PaintedEditableListModal<T> {
    /**
     * Fixed thumb height in logical pixels. Layout requires a taller scrollbar, so the thumb
     * travel (track height minus this) used by thumbTop and dragTo is always positive.
     */
    private static final int THUMB_HEIGHT = 9;
    private static final int MAXIMUM_NAME_LENGTH = 48;

    private final Appearance appearance;
    private final Entries<T> source;
    /**
     * Reconfigured in the constructor and on every setEntries, so row offsets always use the
     * current count and row stride.
     */
    private final ListScrollState scroll = new ListScrollState();

    /**
     * Holds an immutable copy of the entries and starts empty, so the first configureScroll sees
     * zero rows.
     */
    private List<T> entries = List.of();
    /**
     * May still be non-null after the editor commits or cancels, which is why isRenaming also
     * checks isOpen.
     */
    private InlineTextEditor renameEditor;
    /**
     * The entry under edit. The editor callbacks clear it on submit or cancel, and while it is set
     * its label is not painted.
     */
    private T renaming;
    private boolean dragging;
    /**
     * Logical-pixel distance from the thumb top to the point where the drag started, so the thumb
     * does not jump under the cursor.
     */
    private double dragOffset;

    /**
     * @param appearance painted backgrounds, controls, and absolute bounds
     * @param source live entry labels, icons, renaming, and removal
     */
    public PaintedEditableListModal(Appearance appearance, Entries<T> source) {
        this.appearance = Objects.requireNonNull(appearance);
        this.source = Objects.requireNonNull(source);
        // Gives the scroll state the row stride and viewport height before any render or input
        // uses it.
        configureScroll();
    }

    /** Replaces the shown entries; an edit of an entry that is no longer listed is cancelled. */
    public void setEntries(List<T> entries) {
        // A null list is treated as empty. The list is copied only when its contents differ, and
        // List.copyOf rejects null elements.
        List<T> next = entries == null ? List.of() : entries;
        if (!this.entries.equals(next)) this.entries = List.copyOf(next);
        // contains compares with equals, so an equal replacement entry keeps the edit open.
        if (renaming != null && !this.entries.contains(renaming)) stopRenaming();
        // Runs even when the contents are unchanged, passing the current count to the scroll
        // state.
        configureScroll();
    }

    /** Clears modal-local interaction state. */
    public void reset() {
        dragging = false;
        stopRenaming();
        // Scrolls back to the top as well as ending drags and edits.
        scroll.scrollToFraction(0.0);
    }

    public boolean isRenaming() {
        return renameEditor != null && renameEditor.isOpen();
    }

    /** Maps the logical panel through the shared GUI-to-screen transform. */
    public PaintedListModal.Region screenBounds(int screenWidth, int screenHeight) {
        // Rounds up so the scaled size never falls short of the drawn panel, e.g. a width of 201
        // at scale 1.25 gives 251.25, reported as 252.
        GuiCanvasTransform transform = transform(screenWidth, screenHeight);
        return new PaintedListModal.Region(transform.x(), transform.y(),
            (int) Math.ceil(appearance.panel().width() * transform.scale()),
            (int) Math.ceil(appearance.panel().height() * transform.scale()));
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
        int mouseX, int mouseY, float partialTick, Labels labels) {
        GuiCanvasTransform transform = transform(screenWidth, screenHeight);
        // The mouse is mapped into panel-local space once, and every hover test below uses these
        // values.
        double localX = transform.localX(mouseX);
        double localY = transform.localY(mouseY);
        Layout layout = appearance.layout();
        RowLayout row = appearance.rowLayout();
        PaintedListModal.Colors colors = appearance.colors();

        // The backdrop covers the whole unscaled screen before the pose is changed.
        graphics.fill(0, 0, screenWidth, screenHeight, colors.backdrop());
        graphics.pose().pushPose();
        // Translating and then scaling puts panel coordinate 0,0 at the transform origin, with
        // every later draw in logical units.
        graphics.pose().translate(transform.x(), transform.y(), 0.0F);
        graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
        // The finally block pops the pose even if a draw throws, keeping the pose stack balanced.
        try {
            appearance.panel().draw(graphics, 0, 0);
            drawText(graphics, font, labels.title(), layout.title(), 1.0F, colors.primary(), false);
            drawText(graphics, font, labels.header(), layout.header(), 0.8F, colors.muted(), false);
            drawText(graphics, font, labels.footer(), layout.footer(), 0.7F, colors.footer(), false);

            if (layout.close().contains(localX, localY)) highlight(graphics, layout.close());
            drawText(graphics, font, Component.literal("\u00d7"), layout.close(), 1.0F,
                colors.primary(), true);

            PaintedListModal.Region list = layout.entries();
            // Rows partly scrolled past either edge are clipped to the list region, and the
            // scissor is released when the try block ends.
            try (GuiPoseScissor clip = GuiPoseScissor.push(graphics,
                list.x(), list.y(), list.right(), list.bottom())) {
                // Starts at the first visible row and stops once a row begins at or below the list
                // bottom, so a partly visible last row is drawn and clipped.
                for (int index = scroll.firstVisibleIndex(); index < entries.size(); index++) {
                    PaintedListModal.Region rowBounds = row(index);
                    if (rowBounds.y() >= list.bottom()) break;
                    T entry = entries.get(index);
                    appearance.row().draw(graphics, rowBounds.x(), rowBounds.y());

                    PaintedListModal.Region icon = row.icon().offset(rowBounds);
                    LayeredItemRenderer.renderVisible(graphics, source.icon(entry),
                        icon.x(), icon.y(), Math.min(icon.width(), icon.height()));

                    // The rename control swaps textures on hover, while the remove control keeps
                    // its texture and gets a highlight overlay.
                    PaintedListModal.Region rename = row.rename().offset(rowBounds);
                    (rename.contains(localX, localY) ? appearance.renameHover()
                        : appearance.rename()).draw(graphics, rename.x(), rename.y(),
                        rename.width(), rename.height());

                    PaintedListModal.Region remove = row.remove().offset(rowBounds);
                    appearance.remove().draw(graphics, remove.x(), remove.y(),
                        remove.width(), remove.height());
                    if (remove.contains(localX, localY)) highlight(graphics, remove);

                    // The label is hidden while its row is being edited because the editor draws
                    // over that spot. Objects.equals handles renaming being null.
                    if (!Objects.equals(entry, renaming)) {
                        drawText(graphics, font, source.label(entry),
                            row.label().offset(rowBounds), 1.0F, colors.primary(), false);
                    }
                }
                if (entries.isEmpty())
                    drawText(graphics, font, labels.empty(), list, 0.9F, colors.muted(), true);
            }

            // The scrollbar is drawn only when the content is taller than the list.
            if (scroll.maximumOffset() > 0) {
                PaintedListModal.Region track = layout.scrollbar();
                // The track is inset by one pixel on each side while the thumb spans the full
                // width. Layout requires a width of at least 3 so the track stays visible.
                graphics.fill(track.x() + 1, track.y(), track.right() - 1, track.bottom(), colors.track());
                int thumbTop = thumbTop();
                graphics.fill(track.x(), thumbTop, track.right(), thumbTop + THUMB_HEIGHT, colors.thumb());
            }
        } finally {
            graphics.pose().popPose();
        }

        // The editor is placed and drawn after the pose pop in raw screen coordinates, and it is
        // re-placed every frame so it follows scrolling and resizing.
        if (isRenaming()) {
            placeEditor(font, transform);
            renameEditor.render(graphics, mouseX, mouseY, partialTick);
        }

        // Tooltips come last so they draw over everything. Row tooltips are suppressed while an
        // edit is open.
        int hovered = entryAt(localX, localY);
        if (hovered >= 0 && !isRenaming()) {
            PaintedListModal.Region rowBounds = row(hovered);
            if (row.rename().offset(rowBounds).contains(localX, localY))
                graphics.renderTooltip(font, labels.rename(), mouseX, mouseY);
            else if (row.remove().offset(rowBounds).contains(localX, localY))
                graphics.renderTooltip(font, labels.remove(), mouseX, mouseY);
        } else if (layout.close().contains(localX, localY)) {
            graphics.renderTooltip(font, labels.close(), mouseX, mouseY);
        }
    }

    public boolean mouseClicked(Font font, int screenWidth, int screenHeight,
        double mouseX, double mouseY, int button, Runnable onClose) {
        // An open editor gets the click first, and if it consumes the click nothing else reacts.
        if (isRenaming() && renameEditor.mouseClicked(mouseX, mouseY, button)) return true;
        // Buttons other than the left one are swallowed without effect.
        if (button != 0) return true;
        GuiCanvasTransform transform = transform(screenWidth, screenHeight);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);

        // A click on the close control or anywhere outside the panel bounds ends the drag and the
        // edit, then closes the modal.
        if (appearance.layout().close().contains(x, y) || x < 0.0 || y < 0.0
                || x >= appearance.panel().width() || y >= appearance.panel().height()) {
            dragging = false;
            stopRenaming();
            onClose.run();
            return true;
        }

        PaintedListModal.Region track = appearance.layout().scrollbar();
        if (scroll.maximumOffset() > 0 && track.contains(x, y)) {
            int top = thumbTop();
            // Grabbing the thumb keeps the grab point. A click elsewhere on the track uses half
            // the thumb height (4.5), centering the thumb on the cursor.
            dragOffset = y >= top && y < top + THUMB_HEIGHT ? y - top : THUMB_HEIGHT / 2.0;
            dragging = true;
            dragTo(y);
            return true;
        }

        // entryAt returns -1 for gaps between rows and for points past the last entry.
        int index = entryAt(x, y);
        if (index < 0) return true;
        T entry = entries.get(index);
        PaintedListModal.Region rowBounds = row(index);
        if (appearance.rowLayout().rename().offset(rowBounds).contains(x, y))
            startRenaming(font, transform, entry);
        else if (appearance.rowLayout().remove().offset(rowBounds).contains(x, y))
            source.remove(entry);
        return true;
    }

    public boolean mouseDragged(int screenWidth, int screenHeight, double mouseX, double mouseY, int button) {
        // While an edit is open, drags go to the editor, so the scrollbar cannot be dragged.
        if (isRenaming()) return renameEditor.mouseDragged(mouseX, mouseY, button);
        if (dragging && button == 0)
            dragTo(transform(screenWidth, screenHeight).localY(mouseY));
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a thumb drag.
        dragging = false;
        if (isRenaming()) renameEditor.mouseReleased(mouseX, mouseY, button);
        return true;
    }

    public boolean mouseScrolled(int screenWidth, int screenHeight,
        double mouseX, double mouseY, double delta) {
        // The wheel is ignored while an edit is open.
        if (isRenaming()) return true;
        GuiCanvasTransform transform = transform(screenWidth, screenHeight);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        if (appearance.layout().entries().contains(x, y)
                || appearance.layout().scrollbar().contains(x, y))
            scroll.scrollBy((int) Math.round(-delta * rowStride()));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers, Runnable onClose) {
        // While an edit is open, every key, including Escape, goes to the editor and its result is
        // returned.
        if (isRenaming()) return renameEditor.keyPressed(keyCode, scanCode, modifiers);
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) onClose.run();
        else if (keyCode == GLFW.GLFW_KEY_HOME) scroll.scrollToFraction(0.0);
        else if (keyCode == GLFW.GLFW_KEY_END) scroll.scrollToFraction(1.0);
        else if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) scroll.scrollBy(appearance.layout().entries().height());
        else if (keyCode == GLFW.GLFW_KEY_PAGE_UP) scroll.scrollBy(-appearance.layout().entries().height());
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (isRenaming()) renameEditor.charTyped(codePoint, modifiers);
        return true;
    }

    private void startRenaming(Font font, GuiCanvasTransform transform, T entry) {
        // Any earlier edit is cancelled first, so only one editor exists at a time.
        stopRenaming();
        String current = source.name(entry);
        renaming = entry;
        renameEditor = new InlineTextEditor(font, source.label(entry), current,
            MAXIMUM_NAME_LENGTH, value -> {
                // The submit callback reads and clears renaming, trims the value, and ignores
                // blank or unchanged names. For example, "  Box " against a current name of "Box"
                // trims to "Box" and causes no rename.
                T target = renaming;
                renaming = null;
                String name = value == null ? "" : value.trim();
                if (target != null && !name.isEmpty() && !name.equals(current))
                    source.rename(target, name);
            }, () -> renaming = null);
        placeEditor(font, transform);
    }

    private void stopRenaming() {
        // Only an open editor is cancelled before both references are dropped.
        if (renameEditor != null && renameEditor.isOpen()) renameEditor.cancel();
        renameEditor = null;
        renaming = null;
    }

    private void placeEditor(Font font, GuiCanvasTransform transform) {
        int index = entries.indexOf(renaming);
        // If the edited entry is no longer listed, the editor keeps its previous bounds.
        if (index < 0) return;
        PaintedListModal.Region source = appearance.rowLayout().label().offset(row(index));
        // Centers one text line in the label box using integer division, e.g. a height of 12 with
        // a line height of 9 gives an offset of 1.
        int y = source.y() + (source.height() - font.lineHeight) / 2;
        // Logical bounds are converted to rounded screen pixels, and the scale is passed so the
        // editor text matches the panel.
        renameEditor.setBounds((int) Math.round(transform.screenX(source.x())),
            (int) Math.round(transform.screenY(y)),
            Math.round(source.width() * transform.scale()), transform.scale());
    }

    private void configureScroll() {
        // Passes the entry count, the row stride and the visible list height.
        scroll.configure(entries.size(), rowStride(), appearance.layout().entries().height());
    }

    private int rowStride() {
        // Row stride is the row texture height plus the gap, e.g. 20 + 2 = 22.
        return appearance.row().height() + appearance.layout().rowGap();
    }

    private GuiCanvasTransform transform(int screenWidth, int screenHeight) {
        // Fits the panel to the screen. The same result drives drawing, hit tests and editor
        // placement, so they stay aligned.
        return GuiCanvasTransform.fit(appearance.panel().width(), appearance.panel().height(),
            screenWidth, screenHeight, 8);
    }

    private PaintedListModal.Region row(int index) {
        PaintedListModal.Region list = appearance.layout().entries();
        // Rows are centered horizontally in the list, and their vertical position comes from the
        // scroll state's offset for the index.
        return new PaintedListModal.Region(
            list.x() + (list.width() - appearance.row().width()) / 2,
            list.y() + scroll.rowOffset(index), appearance.row().width(), appearance.row().height());
    }

    private int entryAt(double x, double y) {
        PaintedListModal.Region list = appearance.layout().entries();
        if (!list.contains(x, y)) return -1;
        // Converts the scrolled y into a row index, e.g. list y 30, offset 50 and mouse y 40 give
        // (40 - 30 + 50) / 22 = 2. The row bounds check then rejects points in the gap below a
        // row.
        int index = (int) ((y - list.y() + scroll.offset()) / rowStride());
        return index >= 0 && index < entries.size() && row(index).contains(x, y) ? index : -1;
    }

    private int thumbTop() {
        PaintedListModal.Region track = appearance.layout().scrollbar();
        // The scroll fraction is scaled over the free travel, e.g. a track at y 20 with height 109
        // leaves 100 pixels, so fraction 0.25 puts the thumb top at 45.
        return track.y() + (int) Math.round(scroll.fraction()
            * (track.height() - THUMB_HEIGHT));
    }

    private void dragTo(double y) {
        PaintedListModal.Region track = appearance.layout().scrollbar();
        // The inverse of thumbTop: subtracting the grab offset makes the thumb keep its position
        // relative to the cursor.
        scroll.scrollToFraction((y - track.y() - dragOffset)
            / (track.height() - THUMB_HEIGHT));
    }

    private static void highlight(GuiGraphics graphics, PaintedListModal.Region bounds) {
        // Translucent white fill inset by one pixel inside the control.
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, 0x22FFFFFF);
    }

    private static void drawText(GuiGraphics graphics, Font font, Component text,
        PaintedListModal.Region bounds, float maximumScale, int color, boolean centered) {
        if (text == null) return;
        // Uses the largest scale up to maximumScale that fits both width and height, e.g. text 100
        // wide in a 50-wide box gives 0.5. Math.max guards against zero-width text.
        float scale = Math.min(maximumScale, Math.min(
            (float) bounds.width() / Math.max(1, font.width(text)), bounds.height() / (float) font.lineHeight));
        graphics.pose().pushPose();
        // Anchors at the vertical center, and horizontally at the center or the left edge, with a
        // small depth offset.
        graphics.pose().translate(centered ? bounds.x() + bounds.width() / 2.0F : bounds.x(),
            bounds.y() + bounds.height() / 2.0F, 1.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Centered text is shifted left by half its width. Text is always drawn with a shadow.
        graphics.drawString(font, text, centered ? -font.width(text) / 2 : 0,
            -font.lineHeight / 2, color, true);
        graphics.pose().popPose();
    }

    /** Source-owned behavior for one editable entry type. */
    public interface Entries<T> {
        /**
         * The display label is drawn in the row and used for the editor, while name returns the
         * raw string that is edited and compared.
         */
        Component label(T entry);
        String name(T entry);
        ItemStack icon(T entry);
        void rename(T entry, String name);
        void remove(T entry);
    }

    /** Semantic text shown by one editable-list modal. */
    public record Labels(Component title, Component header, Component empty, Component footer,
            Component rename, Component remove, Component close) {
        /**
         * The header and footer may be null, and drawText skips them.
         */
        public Labels { Objects.requireNonNull(title); Objects.requireNonNull(empty);
            Objects.requireNonNull(rename); Objects.requireNonNull(remove);
            Objects.requireNonNull(close); }
    }

    /** Title, header, scrolling body, close button, footer, and scrollbar bounds plus the gap between rows. */
    public record Layout(PaintedListModal.Region title, PaintedListModal.Region header,
            PaintedListModal.Region entries, PaintedListModal.Region close, PaintedListModal.Region footer,
            PaintedListModal.Region scrollbar, int rowGap) {
        public Layout { Objects.requireNonNull(title); Objects.requireNonNull(header);
            Objects.requireNonNull(entries); Objects.requireNonNull(close);
            Objects.requireNonNull(footer); Objects.requireNonNull(scrollbar);
            // Enforces the thumb-travel and track-width rules that thumbTop, dragTo and the track
            // inset depend on.
            if (rowGap < 0 || scrollbar.height() <= THUMB_HEIGHT || scrollbar.width() < 3)
                throw new IllegalArgumentException("List gaps and scrollbar dimensions must be usable");
        }
    }

    /** Relative controls that move with the scrolled row background. */
    public record RowLayout(Placement icon, Placement label, Placement rename, Placement remove) {
        public RowLayout { Objects.requireNonNull(icon); Objects.requireNonNull(label);
            Objects.requireNonNull(rename); Objects.requireNonNull(remove); }
    }

    /** Positive, row-relative control bounds. */
    public record Placement(int x, int y, int width, int height) {
        public Placement {
            // Zero-sized or negatively placed controls are rejected.
            if (x < 0 || y < 0 || width <= 0 || height <= 0)
                throw new IllegalArgumentException("Row controls must have positive dimensions");
        }
        PaintedListModal.Region offset(PaintedListModal.Region row) {
            // Turns row-relative bounds into absolute logical bounds for the given row.
            return new PaintedListModal.Region(row.x() + x, row.y() + y, width, height);
        }
        int right() { return x + width; }
        int bottom() { return y + height; }
    }

    /** Raw painted sources plus absolute panel and row geometry. */
    public record Appearance(GuiTextureRegion panel, GuiTextureRegion row, GuiTextureRegion rename,
            GuiTextureRegion renameHover, GuiTextureRegion remove, Layout layout,
            RowLayout rowLayout, PaintedListModal.Colors colors) {
        public Appearance {
            Objects.requireNonNull(panel); Objects.requireNonNull(row); Objects.requireNonNull(rename);
            Objects.requireNonNull(renameHover); Objects.requireNonNull(remove);
            Objects.requireNonNull(layout); Objects.requireNonNull(rowLayout); Objects.requireNonNull(colors);
            // Every layout region must lie inside the painted panel.
            for (PaintedListModal.Region bounds : List.of(layout.title(), layout.header(), layout.entries(),
                    layout.close(), layout.footer(), layout.scrollbar()))
                if (bounds.x() < 0 || bounds.y() < 0 || bounds.right() > panel.width()
                        || bounds.bottom() > panel.height())
                    throw new IllegalArgumentException("List controls must fit inside the painted panel");
            // A row that fits inside the list keeps the centering offset in row non-negative.
            if (row.width() > layout.entries().width() || row.height() > layout.entries().height())
                throw new IllegalArgumentException("Entry backgrounds must fit inside the list");
            // Every row control must fit inside the row texture.
            for (Placement control : List.of(rowLayout.icon(), rowLayout.label(),
                    rowLayout.rename(), rowLayout.remove()))
                if (control.right() > row.width() || control.bottom() > row.height())
                    throw new IllegalArgumentException("Row controls must fit inside the entry background");
        }
    }
}
