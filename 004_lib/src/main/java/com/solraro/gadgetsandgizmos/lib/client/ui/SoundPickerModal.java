/*
 * Shows catalog sounds in a three-by-two grid of cards, each with a preview button under it, plus
 * a search field, a scrollbar and accept and cancel controls, all placed in panel-local pixels.
 * Every entry point first maps screen coordinates through a transform that fits the panel to the
 * screen, so drawing and hit tests share one space. Typing re-filters the catalog and resets
 * scrolling, clicking a card sets the selection, and accepting passes that selection to the
 * callback before closing. Closing happens once: it stops the preview and runs the closed
 * callback, and afterwards the input methods return false or do nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.sound.SoundPreview;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Modal grid picker for choosing a sound. */
public final class SoundPickerModal implements AutoCloseable {
    /**
     * Six slots are visible at once and the scroll state counts rows, so a visible slot maps to
     * list index offset * COLUMNS + slot.
     */
    private static final int COLUMNS = 3;
    private static final int ROWS = 2;
    /**
     * Used both as the scrollbar thumb height and as the height of the preview button under each
     * card, and the Appearance checks reserve room for both uses.
     */
    private static final int THUMB_HEIGHT = 12;

    /**
     * Regions are relative to the entry background's top-left corner and are checked against the
     * entry texture size.
     */
    public record EntryLayout(
            PaintedListModal.Region checkbox,
            PaintedListModal.Region icon,
            PaintedListModal.Region label) {}

    /**
     * All regions are in panel-local pixels, the same space the mouse is mapped into before hit
     * testing.
     */
    public record Layout(
            PaintedListModal.Region title,
            PaintedListModal.Region search,
            PaintedListModal.Region grid,
            PaintedListModal.Region scrollbar,
            PaintedListModal.Region footer,
            PaintedListModal.Region accept,
            PaintedListModal.Region cancel,
            EntryLayout entry) {}

    public record Appearance(
            GuiTextureRegion panel,
            GuiTextureRegion entry,
            GuiTextureRegion tick,
            Layout layout) {
        public Appearance {
            Objects.requireNonNull(panel);
            Objects.requireNonNull(entry);
            Objects.requireNonNull(tick);
            Objects.requireNonNull(layout);
            for (var region : List.of(
                    layout.title,
                    layout.search,
                    layout.grid,
                    layout.scrollbar,
                    layout.footer,
                    layout.accept,
                    layout.cancel)) {
                if (region.x() < 0
                        || region.y() < 0
                        || region.right() > panel.width()
                        || region.bottom() > panel.height()) {
                    throw new IllegalArgumentException(
                            "Sound picker controls must fit inside the panel");
                }
            }
            // Each grid cell must hold a card plus a 2-pixel gap and a preview button: with a 150
            // by 80 grid, entries may be at most 50 wide and 80 / 2 - 14 = 26 tall. The scrollbar
            // must be taller than the thumb so the divisor in thumbTop and dragTo stays positive,
            // and the search box must exceed 6 so the 3-pixel inset still leaves a positive size.
            if (layout.grid.width() / COLUMNS < entry.width()
                    || layout.grid.height() / ROWS < entry.height() + THUMB_HEIGHT + 2
                    || layout.scrollbar.height() <= THUMB_HEIGHT
                    || layout.search.width() <= 6
                    || layout.search.height() <= 6) {
                throw new IllegalArgumentException(
                        "Sound picker must fit six entries, previews and usable search and scroll controls");
            }
            Objects.requireNonNull(layout.entry);
            for (var region : List.of(
                    layout.entry.checkbox,
                    layout.entry.icon,
                    layout.entry.label)) {
                if (region.x() < 0
                        || region.y() < 0
                        || region.right() > entry.width()
                        || region.bottom() > entry.height()) {
                    throw new IllegalArgumentException(
                            "Sound entry controls must fit inside the entry background");
                }
            }
        }
    }

    private final Appearance appearance;
    /**
     * Immutable copy of the catalog; filtered starts as this same list and is replaced by each
     * search.
     */
    private final List<SoundCatalog.Entry> entries;
    private final SoundPreview preview;
    private final java.util.function.Consumer<ResourceLocation> accepted;
    private final Runnable closed;
    private final EditBox search;
    private final ListScrollState scroll = new ListScrollState();
    private List<SoundCatalog.Entry> filtered;
    /**
     * May be null when no initial sound was given, in which case accept closes without calling the
     * callback.
     */
    private ResourceLocation selected;
    private boolean open = true;
    /**
     * While dragging, dragOffset is the distance from the thumb top to the grab point, so the
     * thumb keeps its position under the cursor.
     */
    private boolean dragging;
    private double dragOffset;

    public SoundPickerModal(
            Appearance appearance,
            Font font,
            ResourceLocation initial,
            java.util.function.Consumer<ResourceLocation> accepted,
            Runnable closed) {
        // Builds the catalog and the preview player from the client's sound manager; the preview
        // is closed by this modal's close().
        this(
                appearance,
                font,
                SoundCatalog.registered(Minecraft.getInstance().getSoundManager()),
                new SoundPreview(Minecraft.getInstance().getSoundManager()),
                initial,
                accepted,
                closed);
    }

    public SoundPickerModal(
            Appearance appearance,
            Font font,
            List<SoundCatalog.Entry> entries,
            SoundPreview preview,
            ResourceLocation initial,
            java.util.function.Consumer<ResourceLocation> accepted,
            Runnable closed) {
        this.appearance = Objects.requireNonNull(appearance);
        this.entries = List.copyOf(entries);
        this.preview = Objects.requireNonNull(preview);
        this.accepted = Objects.requireNonNull(accepted);
        this.closed = Objects.requireNonNull(closed);
        this.selected = initial;
        this.filtered = this.entries;
        PaintedListModal.Region field = appearance.layout.search;
        // The edit box sits 3 pixels inside the search region on every side, in panel-local
        // coordinates, which is why clicks are forwarded to it with mapped coordinates.
        search = new EditBox(
                font,
                field.x() + 3,
                field.y() + 3,
                field.width() - 6,
                field.height() - 6,
                Component.translatable(
                        "gadgetsngizmos.text.search_sounds_by_name_mod_or_tag"));
        search.setBordered(false);
        search.setMaxLength(256);
        search.setTextColor(0xFFFFFFFF);
        search.setHint(Component.translatable("gadgetsngizmos.text.search"));
        search.setFocused(true);
        // Every text change re-runs filter, so the grid and row count always match the query.
        search.setResponder(this::filter);
        // The row count has to be configured before ensureVisible can scroll to a row.
        configureScroll();
        // Scrolls to the row holding the initial sound; for example index 7 lies in row 7 / 3 = 2.
        for (int idx = 0; idx < filtered.size(); idx++) {
            if (filtered.get(idx).id().equals(initial)) {
                scroll.ensureVisible(idx / COLUMNS);
                break;
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY, float partialTick) {
        if (!open) {
            return;
        }
        GuiCanvasTransform transform = transform(width, height);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        Layout layout = appearance.layout;
        // Dims the whole screen in screen coordinates, before the panel transform is pushed.
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.pose().pushPose();
        try {
            // Everything drawn inside this push uses the same panel-local space that localX and
            // localY map the mouse into.
            graphics.pose().translate(transform.x(), transform.y(), 0);
            graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
            appearance.panel.draw(graphics, 0, 0);
            text(
                    graphics,
                    font,
                    Component.translatable("gadgetsngizmos.text.sound_picker"),
                    layout.title,
                    1.0F,
                    0xFFFFFFFF);
            search.render(graphics, (int) x, (int) y, partialTick);
            // Stops at the first index past the list end, so the last visible row may be partly
            // empty.
            for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
                int idx = scroll.offset() * COLUMNS + slot;
                if (idx >= filtered.size()) {
                    break;
                }
                drawEntry(graphics, font, filtered.get(idx), slot, x, y);
            }
            if (filtered.isEmpty()) {
                text(
                        graphics,
                        font,
                        Component.translatable("gadgetsngizmos.text.no_matching_sounds"),
                        layout.grid,
                        1.0F,
                        0xFFAAAAAA);
            }
            PaintedListModal.Region track = layout.scrollbar;
            // The track and thumb are drawn only when there are more rows than fit in the two
            // visible rows.
            if (scroll.maximumOffset() > 0) {
                graphics.fill(track.x(), track.y(), track.right(), track.bottom(), 0xFF202020);
                graphics.fill(
                        track.x(),
                        thumbTop(),
                        track.right(),
                        thumbTop() + THUMB_HEIGHT,
                        0xFFE5BA64);
            }
            // The footer is a literal string drawn at no more than 0.6 scale to fit the footer
            // region.
            String status = filtered.size() + " sounds  |  @mod  #tag  -exclude  | alternatives";
            text(graphics, font, Component.literal(status), layout.footer, 0.6F, 0xFF303030);
            appearance.tick.draw(
                    graphics,
                    layout.accept.x(),
                    layout.accept.y(),
                    layout.accept.width(),
                    layout.accept.height());
            text(graphics, font, Component.literal("x"), layout.cancel, 0.8F, 0xFFFFFFFF);
            // Highlights whichever action button is under the cursor, with accept taking priority.
            if (layout.accept.contains(x, y) || layout.cancel.contains(x, y)) {
                PaintedListModal.Region action = layout.accept.contains(x, y)
                        ? layout.accept
                        : layout.cancel;
                graphics.fill(
                        action.x(),
                        action.y(),
                        action.right(),
                        action.bottom(),
                        0x22FFFFFF);
            }
        } finally {
            // Popped in finally so a failure while drawing does not leave the pose stack
            // unbalanced.
            graphics.pose().popPose();
        }
        // Drawn after the pop at the raw screen mouse position, while the hit test uses the mapped
        // local position.
        List<Component> tooltip = tooltip(x, y);
        if (!tooltip.isEmpty()) {
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * While open, every click is consumed, including non-left buttons, which do nothing. Left
     * clicks are tested in order: cancel, accept, search, scrollbar, then the visible cards.
     */
    public boolean mouseClicked(int width, int height, double mouseX, double mouseY, int button) {
        if (!open) {
            return false;
        }
        if (button != 0) {
            return true;
        }
        GuiCanvasTransform transform = transform(width, height);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        Layout layout = appearance.layout;
        if (layout.cancel.contains(x, y)) {
            close();
            return true;
        }
        if (layout.accept.contains(x, y)) {
            accept();
            return true;
        }
        // A click anywhere outside the search box removes its focus, so later typing no longer
        // reaches it.
        search.setFocused(layout.search.contains(x, y));
        if (search.isFocused()) {
            search.mouseClicked(x, y, button);
            return true;
        }
        if (layout.scrollbar.contains(x, y) && scroll.maximumOffset() > 0) {
            dragging = true;
            // A grab on the thumb keeps its offset (thumb top 40, click at 45 gives 5); a click
            // elsewhere on the track centres the thumb, so a click at 80 gives 6 and moves the
            // thumb top to 74.
            dragOffset = y >= thumbTop() && y < thumbTop() + THUMB_HEIGHT
                    ? y - thumbTop()
                    : THUMB_HEIGHT / 2.0;
            dragTo(y);
            return true;
        }
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            int idx = scroll.offset() * COLUMNS + slot;
            if (idx >= filtered.size()) {
                break;
            }
            SoundCatalog.Entry entry = filtered.get(idx);
            // The preview button is tested before the card, and toggling playback leaves the
            // selection unchanged.
            if (previewBounds(slot).contains(x, y)) {
                preview.toggle(entry.id());
                return true;
            }
            if (entryBounds(slot).contains(x, y)) {
                selected = entry.id();
                return true;
            }
        }
        return true;
    }

    /**
     * Only the vertical position matters, since the only draggable control is the vertical thumb.
     */
    public boolean mouseDragged(int width, int height, double mouseY, int button) {
        if (dragging && button == 0) {
            dragTo(transform(width, height).localY(mouseY));
        }
        return open;
    }

    public boolean mouseReleased() {
        // Cleared even when the modal is closed, so no drag survives a release.
        dragging = false;
        return open;
    }

    public boolean mouseScrolled(double amount) {
        if (!open) {
            return false;
        }
        // Moves one row per event regardless of the amount; a positive amount moves up the list.
        scroll.scrollBy(-(int) Math.signum(amount));
        return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!open) {
            return false;
        }
        // While open, every key is consumed; keys other than Escape, Enter and Tab go to the
        // search box only while it has focus.
        if (key == InputConstants.KEY_ESCAPE) {
            close();
        } else if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            accept();
        } else if (key == InputConstants.KEY_TAB) {
            search.setFocused(true);
        } else if (search.isFocused()) {
            search.keyPressed(key, scan, modifiers);
        }
        return true;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (!open) {
            return false;
        }
        if (search.isFocused()) {
            search.charTyped(ch, modifiers);
        }
        return true;
    }

    public void accept() {
        if (!open) {
            return;
        }
        // Closing runs in finally, so the modal closes even when the accepted callback throws.
        try {
            if (selected != null) {
                accepted.accept(selected);
            }
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        // Repeated calls return early, so the preview is stopped and the closed callback runs only
        // once.
        if (!open) {
            return;
        }
        open = false;
        preview.close();
        closed.run();
    }

    private void filter(String query) {
        // Each entry is kept when the compiled query matches its searchable data; any drag is
        // cancelled and scrolling returns to the top, since the row count changes.
        Predicate<ItemSearchQuery.Entry> predicate = ItemSearchQuery.compile(query);
        filtered = entries.stream().filter(entry -> predicate.test(entry.searchable())).toList();
        dragging = false;
        configureScroll();
        scroll.scrollToFraction(0);
    }

    private void configureScroll() {
        // The row count rounds up, so 7 entries make (7 + 2) / 3 = 3 rows.
        scroll.configure((filtered.size() + COLUMNS - 1) / COLUMNS, 1, ROWS);
    }

    private GuiCanvasTransform transform(int width, int height) {
        // Recomputed from the current screen size on every call, so a resize between events is
        // picked up.
        return GuiCanvasTransform.fit(
                appearance.panel.width(),
                appearance.panel.height(),
                width,
                height,
                8,
                2F);
    }

    private static PaintedListModal.Region at(PaintedListModal.Region parent, PaintedListModal.Region child) {
        return new PaintedListModal.Region(
                parent.x() + child.x(),
                parent.y() + child.y(),
                child.width(),
                child.height());
    }

    private PaintedListModal.Region entryBounds(int slot) {
        // Card bounds come from the shared grid helper using the grid region, the entry texture
        // and the slot index.
        return PaintedSelectionGrid.entryBounds(
                appearance.layout.grid,
                appearance.entry,
                slot);
    }

    private PaintedListModal.Region previewBounds(int slot) {
        PaintedListModal.Region entry = entryBounds(slot);
        // The preview button sits 2 pixels below its card at the same width, which matches the
        // per-row space the Appearance check requires.
        return new PaintedListModal.Region(
                entry.x(), entry.bottom() + 2, entry.width(), THUMB_HEIGHT);
    }

    private int thumbTop() {
        PaintedListModal.Region track = appearance.layout.scrollbar;
        // Maps the scroll fraction onto the track length minus the thumb; for a track at y 20 with
        // height 100, fraction 0.5 gives 20 + round(0.5 * 88) = 64.
        return track.y()
                + (int) Math.round(
                scroll.fraction()
                        * (track.height() - THUMB_HEIGHT));
    }

    private void dragTo(double y) {
        PaintedListModal.Region track = appearance.layout.scrollbar;
        // Inverse of thumbTop: with the same track, y 70 and dragOffset 6 give (70 - 20 - 6) / 88
        // = 0.5.
        scroll.scrollToFraction(
                (y - track.y() - dragOffset) / (track.height() - THUMB_HEIGHT));
    }

    private void drawEntry(GuiGraphics graphics, Font font, SoundCatalog.Entry entry, int slot, double x, double y) {
        PaintedListModal.Region bounds = entryBounds(slot);
        EntryLayout layout = appearance.layout.entry;
        PaintedSelectionGrid.drawCard(
                graphics,
                font,
                new PaintedSelectionGrid.CardAppearance(
                        appearance.entry,
                        appearance.tick,
                        layout.checkbox,
                        layout.icon,
                        layout.label),
                bounds,
                entry.icon(),
                entry.name(),
                entry.id().equals(selected),
                x,
                y);
        PaintedListModal.Region button = previewBounds(slot);
        // Playback state is read every frame, so the outline and the Stop or Preview label follow
        // the preview player.
        boolean playing = preview.isPlaying(entry.id());
        graphics.fill(
                button.x(),
                button.y(),
                button.right(),
                button.bottom(),
                button.contains(x, y) ? 0xFF555555 : 0xFF383838);
        graphics.renderOutline(
                button.x(),
                button.y(),
                button.width(),
                button.height(),
                playing ? 0xFFE5BA64 : 0xFF777777);
        text(
                graphics,
                font,
                Component.translatable(playing
                        ? "gadgetsngizmos.text.stop"
                        : "gadgetsngizmos.text.preview"),
                button,
                0.8F,
                0xFFFFFFFF);
    }

    private static void text(GuiGraphics graphics, Font font, Component message, PaintedListModal.Region bounds, float maxScale, int color) {
        // The scale is the smallest of maxScale, the width fit and the height fit; a 120-pixel
        // text in a 60-pixel box at maxScale 1 draws at 0.5. The max of 1 keeps an empty message
        // from dividing by zero.
        float scale = Math.min(
                maxScale, Math.min((float) bounds.width() / Math.max(1, font.width(message)), bounds.height() / (float) font.lineHeight));
        graphics.pose().pushPose();
        try {
            // The text is centred by translating to the centre of the box and then drawing offset
            // by half its width and line height.
            graphics.pose().translate(bounds.x() + bounds.width() / 2.0F, bounds.y() + bounds.height() / 2.0F, 1);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, message, -font.width(message) / 2, -font.lineHeight / 2, color, false);
        } finally {
            graphics.pose().popPose();
        }
    }

    private List<Component> tooltip(double x, double y) {
        // Tests search, accept and cancel first, then the card under the cursor, listing its name,
        // id, mod and each tag with a # prefix; preview buttons get no tooltip.
        if (appearance.layout.search.contains(x, y)) {
            return List.of(
                    Component.translatable("gadgetsngizmos.text.name_or_id_mod_sound_event_tag"),
                    Component.translatable("gadgetsngizmos.text.combine_terms_quoted_phrases_exclude_or_alternatives"));
        }
        if (appearance.layout.accept.contains(x, y)) {
            return List.of(Component.translatable("gadgetsngizmos.text.select_sound"));
        }
        if (appearance.layout.cancel.contains(x, y)) {
            return List.of(Component.translatable("gadgetsngizmos.text.cancel"));
        }
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            int idx = scroll.offset() * COLUMNS + slot;
            if (idx >= filtered.size()) {
                break;
            }
            if (!entryBounds(slot).contains(x, y)) continue;
            SoundCatalog.Entry entry = filtered.get(idx);
            List<Component> lines = new ArrayList<>(List.of(
                    entry.name(),
                    Component.literal(entry.id().toString()),
                    Component.literal(entry.searchable().mod())));
            for (String tag : entry.searchable().tags()) {
                lines.add(Component.literal("#" + tag));
            }
            return lines;
        }
        return List.of();
    }
}
