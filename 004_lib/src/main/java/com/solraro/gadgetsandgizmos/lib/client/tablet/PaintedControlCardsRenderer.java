/*
 * Draws a tablet app that shows redstone control cards in a scrollable three-column grid, where
 * the player can press, toggle, slide and reorder them, plus a designer view that edits one card
 * draft. Each render call rebuilds the hit areas, slider areas and card slots in the per-screen
 * State, and the mouse and key handlers act only on what the last frame recorded, so input always
 * matches what was drawn. All drawing happens in a fixed 320 by 180 canvas that is translated and
 * scaled onto the tablet surface, and every mouse handler first maps raw coordinates back into
 * that canvas. While open, one modal (frequency picker, color picker, item picker or timezone
 * dropdown) takes all input, checked in that fixed order. Changes leave as named actions to the
 * server, and pending save and reorder flags clear when new server data arrives.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.ColorPickerModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.client.ui.ItemPickerScreen;
import com.solraro.gadgetsandgizmos.lib.client.ui.LinkFrequencyModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedSelectionModal;
import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;
import com.solraro.gadgetsandgizmos.lib.media.MusicDiscCatalog;
import com.solraro.gadgetsandgizmos.lib.tablet.ClockCardSettings;
import com.solraro.gadgetsandgizmos.lib.tablet.ControlCardGrid;
import com.solraro.gadgetsandgizmos.lib.tablet.ControlCardStyle;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

public class PaintedControlCardsRenderer implements TabletAppClientRenderer {
    /**
     * Logical design size; every coordinate in this class, drawn or hit-tested, is in this 320 by
     * 180 space.
     */
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);
    private static final int TEXT = 0xffffffff;

    private final ResourceLocation atlas;
    private final GuiTextureRegion frequencyBackground;
    private final ColorPickerModal.TextureAppearance colorAppearance;
    private final PaintedCardArtwork artwork;
    /**
     * Built once with 2-pixel borders on every side, so the same track stretches to any card width
     * without distorting its ends.
     */
    private final GuiNineSlice sliderTrack;

    public PaintedControlCardsRenderer(ResourceLocation atlas, GuiTextureRegion frequencyBackground, ColorPickerModal.TextureAppearance colorAppearance) {
        this.atlas = atlas;
        this.frequencyBackground = frequencyBackground;
        this.colorAppearance = colorAppearance;
        this.artwork = new PaintedCardArtwork(atlas);
        this.sliderTrack = PaintedGuiStyle.slice(region(117, 319, 75, 11), 2, 2, 2, 2);
    }

    /**
     * Each screen gets its own State, so hit lists, drafts and drag progress are never shared
     * between screens.
     */
    @Override
    public TabletAppClientState createScreenState() {
        return new State();
    }

    @Override
    public boolean ownsTabletSurface() {
        return true;
    }

    /**
     * Draw order matters: sidebar and grid or designer register their hits first, then modals and
     * tooltips are layered on top at a higher depth.
     */
    @Override
    public void render(TabletAppClientContext ctx, TabletAppClientState raw) {
        // The cast relies on the state always coming from createScreenState above.
        State state = (State) raw;
        TabletLayout.Bounds bounds = bounds(ctx);
        // Maps the screen mouse into canvas space. Example: surface left 100, scaleX 2, mouseX 260
        // gives (260 - 100) / 2 = 80.
        double mx = (ctx.mouseX() - bounds.left()) / bounds.scaleX();
        double my = (ctx.mouseY() - bounds.top()) / bounds.scaleY();
        // A save counts as finished when the server's UpdatedAt stamp differs from the one
        // captured when Save was pressed and the data names a SavedCard; the designer then closes.
        if (state.pending && ctx.data().getLong("UpdatedAt") != state.pendingStamp && ctx.data().hasUUID("SavedCard")) {
            state.pending = false;
            state.editor = false;
            state.notice = "";
        }
        // A server Error ends the pending save but keeps the designer open, so the player can
        // correct the draft while reading the error as the notice.
        if (state.pending && ctx.data().contains("Error")) {
            state.pending = false;
            state.notice = LocalizedText.read(ctx.data(), "Error").getString();
        }

        // Cleared every frame because sidebar, grid and designer register them again as they draw;
        // between frames the handlers use the previous frame's lists.
        state.hits.clear();
        state.sliders.clear();
        state.cards.clear();
        net.minecraft.client.gui.GuiGraphics g = ctx.graphics();
        // Push and pop sit in try and finally so a failure while drawing still leaves the pose
        // stack balanced.
        g.pose().pushPose();
        try {
            // Translate happens before scale, so canvas point (x, y) lands at left + x * scaleX on
            // screen.
            g.pose().translate(bounds.left(), bounds.top(), 0.0f);
            g.pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1.0f);
            artwork.background(g);
            region(0, 273, 25, 127).draw(g, 3, 27, 25, 127);
            sidebar(ctx, state);
            // Designer and grid are exclusive, so card slots and sliders only exist while the grid
            // is showing.
            if (state.editor) {
                designer(ctx, state);
            } else {
                grid(ctx, state);
            }
            if (!state.notice.isBlank()) {
                text(ctx, state.notice, 38, 169, 270, 8, 0.65f);
            }
        // Closed modals are dropped here, so the input handlers, which only test for null, stop
        // routing input to them.
        if (state.frequencies != null && !state.frequencies.isOpen()) {
            state.frequencies = null;
        }
        if (state.colors != null && !state.colors.isOpen()) {
            state.colors = null;
        }
        if (state.items != null && !state.items.isOpen()) {
            state.items = null;
        }
        if (state.timezone != null && !state.timezone.isOpen()) {
            state.timezone = null;
        }
        // Raises depth by 200 so a modal or tooltip sits above every card, including the floating
        // dragged card drawn at depth 100.
        g.pose().translate(0.0f, 0.0f, 200.0f);
        // Only one modal draws, in the same priority order the input handlers use.
        if (state.frequencies != null) {
            state.frequencies.render(g, ctx.font(), 320, 180, (int) mx, (int) my);
        } else if (state.colors != null) {
            state.colors.renderTextured(g, ctx.font(), 320, 180, colorAppearance, (int) mx, (int) my);
        } else if (state.items != null) {
            state.items.render(g, ctx.font(), 320, 180, (int) mx, (int) my);
        } else if (state.timezone != null) {
            state.timezone.render(g, ctx.font());
        } else {
            // With no modal open, the first hit in registration order that contains the mouse and
            // has text gives the tooltip; sidebar hits are registered first, so they win any
            // overlap.
            for (Hit hit : state.hits) {
                if (hit.area().contains(mx, my) && !hit.tooltip().isBlank()) {
                    g.renderTooltip(ctx.font(), net.minecraft.network.chat.Component.literal(hit.tooltip()), (int) mx, (int) my);
                    break;
                }
            }
        }
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Left column of four icon buttons. The highlight covers y 68 to 89 on the devices tab and y
     * 38 to 59 otherwise, and is hidden in the designer.
     */
    private void sidebar(TabletAppClientContext ctx, State state) {
        boolean devices = "devices".equals(ctx.tab().id());
        if (!state.editor) {
            ctx.graphics().fill(5, devices ? 68 : 38, 25, devices ? 89 : 59, 0x664E696C);
        }
        item(ctx, new ItemStack(Items.REDSTONE_TORCH), 7, 40, 16);
        // Leaves the designer and clears the notice before switching tab, so the grid shows
        // cleanly on return.
        hit(state, 5, 36, 21, 25, LocalizedText.get("gadgetsngizmos.text.controls"), () -> {
            state.editor = false;
            state.notice = "";
            ctx.ui().selectTab("home");
        });
        region(283, 319, 10, 10).draw(ctx.graphics(), 9, 71, 12, 12);
        hit(state, 5, 66, 21, 25, LocalizedText.get("gadgetsngizmos.text.edit_cards"), () -> {
            state.editor = false;
            state.notice = "";
            ctx.ui().selectTab("devices");
        });
        item(ctx, new ItemStack(Items.SPYGLASS), 7, 102, 16);
        // Switches to the devices tab before asking the server to start the reader in bind_channel
        // mode.
        hit(state, 5, 97, 21, 25, LocalizedText.get("gadgetsngizmos.text.scan_a_redstone_link"), () -> {
                ctx.ui().selectTab("devices");
                ctx.actions().send("begin_reader", "bind_channel");
        });
        item(ctx, new ItemStack(Items.CLOCK), 7, 132, 16);
        // ctx.refresh() is passed straight in as the Runnable, so clicking runs whatever refresh
        // action the context supplies.
        hit(state, 5, 127, 21, 25, LocalizedText.get("gadgetsngizmos.text.refresh_controls"), ctx.refresh());
    }

    /**
     * Reads the Channels rows, reorders them for any drag or pending reorder, lays them out, and
     * draws only the cells inside the viewport from y 24 to 165.
     */
    private void grid(TabletAppClientContext ctx, State state) {
        ListTag source = ctx.data().getList("Channels", Tag.TAG_COMPOUND);
        List<CompoundTag> rows = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            rows.add(source.getCompound(i));
        }
        // Server order of card ids, used to tell when the server has taken up the last reorder.
        List<UUID> snapshotOrder = rows.stream().map(row -> row.getUUID("Id")).toList();
        // Once the server data comes back in the order sent by the last card_reorder, or reports
        // an Error, the optimistic order is dropped and the server order is shown unchanged.
        if (snapshotOrder.equals(state.pendingOrder) || ctx.data().contains("Error")) {
            state.pendingOrder = List.of();
        }
        // A live drag shows its own working order; otherwise a dropped reorder is shown until the
        // server confirms it.
        List<UUID> displayedOrder = state.cardDragging ? state.order : state.pendingOrder;
        if (!displayedOrder.isEmpty()) {
            // Rows are sorted by position in the displayed order; an id missing from it has index
            // -1 and so sorts first.
            rows.sort(Comparator.comparingInt(row -> displayedOrder.indexOf(row.getUUID("Id"))));
        }
        boolean devices = "devices".equals(ctx.tab().id());
        // Sizes stay index-aligned with rows, so cell i from the arrangement maps back to
        // rows.get(i).
        List<ControlCardStyle.Size> sizes = new ArrayList<>();
        for (CompoundTag row : rows) {
            sizes.add(ControlCardStyle.fromTag(row.getCompound("Card")).size());
        }
        // A missing or non-positive MaxChannels falls back to 24 cards.
        int maximum = ctx.data().getInt("MaxChannels");
        if (maximum <= 0) {
            maximum = 24;
        }
        // The add placeholder appears only on the devices tab below the limit and is appended
        // last, so its cell index equals rows.size().
        boolean add = devices && rows.size() < maximum;
        if (add) {
            sizes.add(ControlCardStyle.Size.SINGLE);
        }
        List<ControlCardGrid.Cell> cells = ControlCardGrid.arrange(sizes, 3);
        // Total height in grid rows is the lowest cell bottom, or 0 with no cells.
        int totalRows = cells.stream().mapToInt(cell -> cell.row() + cell.rows()).max().orElse(0);
        // The viewport holds two 72-pixel rows, so scroll is capped at totalRows - 2. Example: 5
        // rows allow scroll 0 to 3. This also bounds the scroll that mouseScrolled only floors at
        // zero.
        state.scroll = Math.clamp(state.scroll, 0, Math.max(0, totalRows - 2));
        try (GuiPoseScissor clip = GuiPoseScissor.push(ctx.graphics(), 38, 24, 308, 165)) {
            for (int i = 0; i < cells.size(); i++) {
                ControlCardGrid.Cell cell = cells.get(i);
                // Each grid unit is 78 by 72 with a 6-pixel gap removed from the size. Example:
                // column 2, row 1, scroll 0 gives x 200, y 98; a two-column card is 150 wide.
                int x = 44 + cell.column() * 78;
                int y = 26 + (cell.row() - state.scroll) * 72;
                int width = cell.columns() * 78 - 6;
                int height = cell.rows() * 72 - 6;
                // Cards wholly outside the viewport are skipped, so they register no hits, sliders
                // or slots.
                if (y + height <= 24 || y >= 165) {
                    continue;
                }
                // The only index past the rows is the add placeholder appended above.
                if (i >= rows.size()) {
                    artwork.frame(ctx.graphics(), ControlCardStyle.Size.SINGLE, 0x303030, x, y, width, height);
                    artwork.addIcon(ctx.graphics(), x + (width - 28) / 2, y + 9, 28, 30);
                    text(ctx, LocalizedText.get("gadgetsngizmos.text.add_card"), x + 5, y + 45, width - 10, 12, 0.8f);
                    hit(state, x, y, width, height, LocalizedText.get("gadgetsngizmos.text.create_a_control_card"), () -> edit(state, null));
                    continue;
                }
                CompoundTag row = rows.get(i);
                // Slots are recorded in displayed order so a press in mouseClicked can start a
                // card drag.
                state.cards.add(new CardSlot(row.getUUID("Id"), new TabletLayout.Rect(x, y, width, height)));
                // The dragged card's home slot shows only an outline; the card itself is drawn
                // floating after the loop.
                if (state.cardDragging && state.dragCard.id().equals(row.getUUID("Id"))) {
                    ctx.graphics().renderOutline(x, y, width, height, 0xffaaaaaa);
                } else {
                    // During a drag every card is drawn with live false, so no switches or sliders
                    // register until the drop.
                    card(ctx, state, row, x, y, width, height, devices, !state.cardDragging);
                }
            }
            if (state.cardDragging) {
                // If the dragged card vanished from the server data, nothing floats and the drag
                // ends on release.
                CompoundTag row = rows.stream().filter(val -> val.getUUID("Id").equals(state.dragCard.id())).findFirst().orElse(null);
                if (row != null) {
                    TabletLayout.Rect area = state.dragCard.area();
                    // The card follows the mouse offset from the press point, kept inside the
                    // viewport. Example: left 122 moved 30 gives 152, within 38 to 308 - 72 = 236.
                    // The vertical max keeps a card taller than the viewport pinned at 24.
                    int x = (int) Math.clamp(area.left() + state.dragX - state.dragStartX, 38, 308 - area.width());
                    int y = (int) Math.clamp(area.top() + state.dragY - state.dragStartY, 24, Math.max(24, 165 - area.height()));
                    ctx.graphics().pose().pushPose();
                    try {
                        // Depth 100 puts the floating card above the other cards while staying
                        // below the modal layer.
                        ctx.graphics().pose().translate(0.0f, 0.0f, 100.0f);
                        card(ctx, state, row, x, y, area.width(), area.height(), false, false);
                    } finally {
                        ctx.graphics().pose().popPose();
                    }
                }
            }
        }
        // The empty-state prompt is only for the home tab; the devices tab already shows the add
        // placeholder.
        if (rows.isEmpty() && !devices) {
            text(ctx, LocalizedText.get("gadgetsngizmos.text.no_control_cards"), 56, 62, 230, 16, 1.0f);
            control(ctx, state, 121, 87, 90, LocalizedText.get("gadgetsngizmos.text.create_a_card"), () -> {
                ctx.ui().selectTab("devices");
                edit(state, null);
            });
        }
        // The scroll hint appears only when there are more rows than the two that fit.
        if (totalRows > 2) {
            text(ctx, LocalizedText.get("gadgetsngizmos.text.scroll_to_browse_cards"), 64, 169, 218, 8, 0.65f);
        }
    }

    /**
     * Shared playback card: caption, progress bar and previous, play or pause, and next buttons,
     * all driven by the Media compound in the app data.
     */
    private void mediaCard(
            TabletAppClientContext ctx,
            State state,
            int x,
            int y,
            int width,
            int height,
            boolean live
    ) {
        MediaPlaybackState playback = MediaPlaybackState.fromTag(ctx.data().getCompound("Media"));
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // The resolved track is cached per disc id and only looked up again when the disc changes;
        // with no level loaded it stays null until the disc id changes again.
        if (!java.util.Objects.equals(state.disc, playback.discId())) {
            state.disc = playback.discId();
            state.track = level == null ? null : MusicDiscCatalog.resolve(level.registryAccess(), state.disc);
        }
        boolean installed = ctx.data().getBoolean("MediaInstalled");
        // Caption priority: no media installed, then no resolved track, then the track title.
        net.minecraft.network.chat.Component caption = !installed
                ? net.minecraft.network.chat.Component.translatable("gadgetsngizmos.text.install_media")
                : state.track == null
                ? net.minecraft.network.chat.Component.translatable("gadgetsngizmos.text.choose_music_in_media")
                : state.track.title();
        GuiControlPreviews.drawFittedWrappedText(ctx.graphics(), ctx.font(), caption, x + 6, y + 19,
                width - 12, height - 54, 0.65f, 2, 0xffffffff, false);
        // base centers a 72-pixel button group; bottom + 43 works out to y + height - 23, so the
        // buttons sit at the card bottom whatever its height.
        int base = x + (width - 72) / 2;
        int bottom = y + height - 66;
        region(117, 304, 62, 12).draw(ctx.graphics(), x + 6, y + height - 36, width - 12, 9);
        // Progress is elapsed over duration ticks, 0 with no level or a non-positive duration.
        // Example: 600 of 2400 ticks fills a quarter of width - 16.
        double progress = level == null || playback.durationTicks() <= 0 ? 0.0
                : (double) playback.elapsed(level.getGameTime()) / playback.durationTicks();
        ctx.graphics().fill(x + 8, y + height - 34, x + 8
                + (int) ((width - 16) * progress), y + height - 29, 0xff264d32);
        region(26, 237, 24, 16).draw(ctx.graphics(), base + 6, bottom + 43, 16, 16);
        region(56, 237, 19, 19).draw(ctx.graphics(), base + 27, bottom + 42, 18, 18);
        // Playing shows two pause bars; otherwise the play triangle is drawn.
        if (playback.playing()) {
            ctx.graphics().fill(base + 32, bottom + 47, base + 35, bottom + 55, 0xff303030);
            ctx.graphics().fill(base + 37, bottom + 47, base + 40, bottom + 55, 0xff303030);
        } else {
            region(14, 238, 12, 16).draw(ctx.graphics(), base + 33, bottom + 46, 7, 10);
        }
        region(81, 237, 24, 16).draw(ctx.graphics(), base + 49, bottom + 43, 16, 16);
        // Previews and uninstalled media only draw; they register no hits.
        if (!live || !installed) {
            return;
        }
        // The caption area opens the media app in the same namespace as this app, on its player
        // tab.
        hit(state, x + 5, y + 17, width - 10, Math.max(10, height - 54),
                LocalizedText.get("gadgetsngizmos.text.choose_music_or_a_playlist"),
                () -> ctx.ui().openApp(ResourceLocation.fromNamespaceAndPath(ctx.app().id().getNamespace(), "media"), "player"));
        hit(state, base + 4, bottom + 41, 20, 20, LocalizedText.get("gadgetsngizmos.text.previous_track"),
                () -> ctx.actions().send("media_previous", ""));
        // The same media_pause action is sent in both states; only the tooltip follows the playing
        // flag.
        hit(state, base + 26, bottom + 41, 20, 20,
                playback.playing() ? LocalizedText.get("gadgetsngizmos.text.pause_music")
                        : LocalizedText.get("gadgetsngizmos.text.play_music"),
                () -> ctx.actions().send("media_pause", ""));
        hit(state, base + 48, bottom + 41, 20, 20, LocalizedText.get("gadgetsngizmos.text.next_track"),
                () -> ctx.actions().send("media_next", ""));
    }

    /**
     * Draws the frame and title, adds delete and edit on the devices tab, then the body for the
     * row's Mode. live decides whether controls register hits and sliders.
     */
    private void card(TabletAppClientContext ctx, State state, CompoundTag row, int x, int y, int width, int height, boolean devices, boolean live) {
        ControlCardStyle style = ControlCardStyle.fromTag(row.getCompound("Card"));
        int col = style.color();
        artwork.frame(ctx.graphics(), style.size(), col, x, y, width, height);
        // On the devices tab the title leaves 28 pixels free for the delete and edit icons.
        text(ctx, row.getString("Label"), x + 6, y + 5, width - (devices ? 28 : 12), 11, 0.75f);
        // A row with no Id, such as a new draft in the designer, gets an empty id.
        String id = row.hasUUID("Id") ? row.getUUID("Id").toString() : "";
        if (devices) {
            artwork.deleteIcon(ctx.graphics(), x + width - 24, y + 4, 8);
            artwork.editIcon(ctx.graphics(), x + width - 13, y + 4, 8);
            hit(state, x + width - 25, y + 3, 10, 10, LocalizedText.get("gadgetsngizmos.text.delete_card"), () -> ctx.actions().send("channel_remove", id));
            // Edit opens the designer on a copy of this row, so the grid keeps the server data
            // until a save succeeds.
            hit(state, x + width - 14, y + 3, 11, 10, LocalizedText.get("gadgetsngizmos.text.edit_card"), () -> edit(state, row));
        }
        String mode = row.getString("Mode");
        if ("media".equals(mode)) {
            mediaCard(ctx, state, x, y, width, height, live);
            return;
        }
        if ("clock".equals(mode)) {
            clockCard(ctx, style, x, y, width, height);
            return;
        }
        // Wide cards, such as 150-pixel two-column ones, put a 24-pixel icon on the left; 72-pixel
        // single cards center a 20-pixel icon.
        int iconSize = width > 100 ? 24 : 20;
        int iconX = width > 100 ? x + 12 : x + (width - iconSize) / 2;
        int iconY = y + Math.max(20, (height - iconSize) / 2 - 5);
        item(ctx, stack(style.icon()), iconX, iconY, iconSize);
        // While this card's slider is being dragged the locally sent value shows at once;
        // otherwise SliderValue is used if present, else Strength.
        int strength = state.dragging != null && state.dragging.id().equals(id) ? state.dragStrength : row.contains("SliderValue") ? row.getInt("SliderValue") : row.getInt("Strength");
        if ("slider".equals(mode)) {
            // Signal strength 0 to 15 shown as a percent. Example: 9 gives round(60.0) = 60%.
            text(ctx, Math.round(strength / 15.0 * 100.0) + "%", width > 100 ? x + 51 : x + 5, y + 23, width > 100 ? width - 60 : width - 10, 18, width > 100 ? 1.4f : 0.8f);
            int sx = x + 7;
            int sy = y + height - 17;
            int sw = width - 14;
            sliderTrack.draw(ctx.graphics(), sx, sy, sw, 10);
            GuiNineSlice.Area face = sliderTrack.centerBounds(sx, sy, sw, 10);
            // Fill width scales with strength. Example: face width 54 and strength 5 give
            // round(18.0) = 18 pixels.
            int filled = (int) Math.round(face.width() * strength / 15.0);
            if (filled > 0) {
                // The recolored center is drawn full width but inside a scissor only filled pixels
                // wide, so only the filled part shows.
                try (GuiPoseScissor clip = GuiPoseScissor.push(
                        ctx.graphics(), face.x(), face.y(), face.x() + filled, face.y() + face.height())) {
                    sliderTrack.center().drawRecolored(ctx.graphics(), face.x(), face.y(),
                            face.width(), face.height(), col, 0x303030);
                }
            }
            // The knob moves over sw - 6 pixels: strength 0 sits at sx - 3 and strength 15 at sx +
            // sw - 9.
            region(191, 301, 15, 15).draw(ctx.graphics(), sx - 3 + (int) ((sw - 6) * strength / 15.0), sy - 2, 13, 13);
            if (live) {
                // The slider area reaches 3 pixels above the track and is 15 tall, making the knob
                // easier to grab.
                state.sliders.add(new Slider(new TabletLayout.Rect(sx, sy - 3, sw, 15), id, strength));
            }
        } else {
            int sx = x + (width - 44) / 2;
            int sy = y + height - 22;
            boolean active = row.getBoolean("Active");
            boolean pulse = "button".equals(mode);
            // A button looks pressed while the mouse is held, or until 150 ms after the click,
            // whichever lasts longer.
            boolean pressed = pulse && id.equals(state.pressed)
                    && (state.buttonHeld || System.nanoTime() < state.pressedUntil);
            if (pressed) {
                sy += 2;
            }
            region(117, 279, 44, 19).drawRecolored(ctx.graphics(), sx, sy, 44, 19,
                    active || pressed ? col : 0x202020, 0x202020);
            if (!"button".equals(mode)) {
                // The switch knob sits right when active and left when off; buttons have no knob.
                region(164, 280, 15, 15).draw(ctx.graphics(), sx + (active ? 27 : 2), sy + 2, 15, 15);
            }
            text(ctx, "button".equals(mode) ? "PUSH" : active ? "ON" : "OFF", sx + ("button".equals(mode) ? 10 : active ? 2 : 18), sy + 5, 24, 11, 0.8f);
            if (live) {
                hit(state, sx, y + height - 22, 44, 21,
                        pulse ? LocalizedText.get("gadgetsngizmos.text.pulse_channel")
                                : LocalizedText.get("gadgetsngizmos.text.toggle_channel"),
                        () -> {
                    // The press is recorded before sending, so the next frame shows the pushed
                    // look without waiting for the server.
                    if (pulse) {
                        state.pressed = id;
                        state.buttonHeld = true;
                        state.pressedUntil = System.nanoTime() + 150_000_000L;
                    }
                    ctx.actions().send(pulse ? "channel_button" : "channel_toggle", id);
                });
            }
        }
    }

    /**
     * Draws a digital or analogue clock from the card's clock settings, using world day time or
     * real time, with a footer naming the time source.
     */
    private void clockCard(TabletAppClientContext ctx, ControlCardStyle style, int x, int y, int width, int height) {
        ClockCardSettings settings = style.clock();
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // Day time falls back to 0 when no level is loaded.
        LocalTime time = settings.time(level == null ? 0 : level.getDayTime(), Instant.now());
        if (settings.digital()) {
            // Seconds are shown only for real time.
            text(ctx, time.format(DateTimeFormatter.ofPattern(settings.realTime() ? "HH:mm:ss" : "HH:mm")),
                    x + 6, y + height / 2 - 4, width - 12, 19, width > 100 ? 1.7f : 1.1f);
        } else {
            // The face fits both width - 16 and height - 36. Example: a 72 by 66 single card gives
            // min(56, 30) = 30.
            int diameter = Math.min(width - 16, height - 36);
            int cx = x + width / 2;
            int cy = y + 18 + (height - 30) / 2;
            region(56, 237, 19, 19).draw(ctx.graphics(), cx - diameter / 2, cy - diameter / 2, diameter, diameter);
            // Twelve ticks at 30-degree steps, each running from 0.35 to 0.43 of the diameter out
            // from the center.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * i / 6.0;
                clockHand(ctx, cx, cy, angle, diameter * 0.43, diameter * 0.35, 1, 0xff303030);
            }
            // Hour angle is (hour mod 12 + minute / 60) * 30 degrees. Example: 15:30 gives 3.5 *
            // 30 = 105 degrees.
            clockHand(ctx, cx, cy, (time.getHour() % 12 + time.getMinute() / 60.0) * Math.PI / 6.0,
                    diameter * 0.25, 0.0, 2, 0xff303030);
            // The minute hand turns 6 degrees per minute, plus seconds, and uses the card color
            // forced opaque.
            clockHand(ctx, cx, cy, (time.getMinute() + time.getSecond() / 60.0) * Math.PI / 30.0,
                    diameter * 0.36, 0.0, 1, 0xff000000 | style.color());
        }
        text(ctx, settings.realTime() ? settings.timezone()
                : LocalizedText.get("gadgetsngizmos.text.game_time"), x + 5, y + height - 10, width - 10, 8, 0.55f);
    }

    /**
     * Draws a bar pointing up from the center and rotates it about the center, so angle 0 points
     * to 12 and, with y growing down, positive angles turn clockwise.
     */
    private static void clockHand(TabletAppClientContext ctx, int x, int y, double angle, double end, double start, int width, int color) {
        ctx.graphics().pose().pushPose();
        try {
            ctx.graphics().pose().translate(x, y, 1.0f);
            ctx.graphics().pose().mulPose(new org.joml.Quaternionf().rotationZ((float) angle));
            // The bar runs from -end up to -start + 1; width 2 spans -1 to 1, so the bar is
            // centered on the axis.
            ctx.graphics().fill(-width / 2, -(int) end, (width + 1) / 2, -(int) start + 1, color);
        } finally {
            ctx.graphics().pose().popPose();
        }
    }

    /**
     * Draws a scaled live preview of the draft plus controls for name, size, mode-specific
     * options, color, type, icon, output strength, Cancel and Save. All edits change state.draft
     * only; Save sends it.
     */
    private void designer(TabletAppClientContext ctx, State state) {
        ControlCardStyle style = ControlCardStyle.fromTag(state.draft.getCompound("Card"));
        // The preview is laid out at full card size, then scaled so it is at most 78 pixels tall.
        // Example: two rows give 138 height and scale 78 / 138 ≈ 0.57.
        int width = style.size().columns * 78 - 6;
        int height = style.size().rows * 72 - 6;
        float scale = Math.min(1.0f, 78.0f / height);
        // Centers the scaled preview on x 177.
        int x = Math.round(177.0f - width * scale / 2.0f);
        ctx.graphics().pose().pushPose();
        try {
            ctx.graphics().pose().translate(x, 22.0f, 0.0f);
            ctx.graphics().pose().scale(scale, scale, 1.0f);
            card(ctx, state, state.draft, 0, 0, width, height, false, false);
        } finally {
            ctx.graphics().pose().popPose();
        }
        // Clicking the preview renames the card, up to 48 characters, written straight into the
        // draft.
        hit(state, x, 22, Math.round(width * scale), Math.round(height * scale), LocalizedText.get("gadgetsngizmos.text.rename_card"), () -> ctx.ui().editText(
                LocalizedText.get("gadgetsngizmos.text.card_name"),
                state.draft.getString("Label"),
                48,
                val -> state.draft.putString("Label", val)));
        text(ctx, LocalizedText.get("gadgetsngizmos.text.card_size"), 119, 102, 57, 10, 0.8f);
        // Size cycles through the first three Size values in ordinal order.
        control(ctx, state, 178, 100, 58, style.size().label, () -> {
            ControlCardStyle current = ControlCardStyle.fromTag(state.draft.getCompound("Card"));
            // The style is read again from the draft at click time, not from the frame's style, so
            // edits made by other callbacks are kept.
            setStyle(state, new ControlCardStyle(ControlCardStyle.Size.values()[(current.size().ordinal() + 1) % 3], current.color(), current.icon()));
        });
        boolean media = "media".equals(state.draft.getString("Mode"));
        boolean clock = "clock".equals(state.draft.getString("Mode"));
        if (!media && !clock) {
            text(ctx, LocalizedText.get("gadgetsngizmos.text.frequency"), 42, 121, 65, 11, 0.9f);
        } else if (media) {
            text(ctx, LocalizedText.get("gadgetsngizmos.text.uses_the_tablet_s_media_player"),
                    42, 119, 151, 14, 0.75f);
        }
        if (clock) {
            ClockCardSettings settings = style.clock();
            control(ctx, state, 42, 116, 69,
                    settings.digital() ? LocalizedText.get("gadgetsngizmos.text.digital")
                            : LocalizedText.get("gadgetsngizmos.text.analogue"), () -> {
                ClockCardSettings current = ControlCardStyle.fromTag(state.draft.getCompound("Card")).clock();
                setClock(state, new ClockCardSettings(!current.digital(), current.realTime(), current.timezone()));
            });
            control(ctx, state, 118, 116, 73,
                    settings.realTime() ? LocalizedText.get("gadgetsngizmos.text.real_time")
                            : LocalizedText.get("gadgetsngizmos.text.game_time"), () -> {
                ClockCardSettings current = ControlCardStyle.fromTag(state.draft.getCompound("Card")).clock();
                setClock(state, new ClockCardSettings(current.digital(), !current.realTime(), current.timezone()));
            });
            if (settings.realTime()) {
                // The timezone dropdown opens with the current zone selected and writes the chosen
                // zone while keeping the digital and real-time choices.
                control(ctx, state, 42, 130, 149, settings.timezone() + " v", () -> state.timezone =
                        new TabletSearchDropdown(ClockCardSettings.TIMEZONES, settings.timezone(), 42, 82, 149, val -> {
                            ClockCardSettings current = ControlCardStyle.fromTag(state.draft.getCompound("Card")).clock();
                            setClock(state, new ClockCardSettings(current.digital(), current.realTime(), val));
                        }));
            }
        }
        // The two frequency slots show only for redstone modes; the mode test sits in the loop
        // condition, so media and clock skip the loop.
        for (int i = 0; !media && !clock && i < 2; i++) {
            // Copy of i for the lambda, which can't capture the changing loop variable.
            int slot = i;
            region(117 + i * 18, 255, 18, 18).draw(ctx.graphics(), 109 + i * 18, 116);
            item(ctx, frequency(state.draft, i), 110 + i * 18, 117, 16);
            // The picker gets both current frequencies and starts on the clicked slot; its
            // callback writes both slots back into the draft.
            hit(state, 109 + i * 18, 116, 18, 18, LocalizedText.get("gadgetsngizmos.text.choose") + (i == 0 ? "red" : "blue") + " frequency", () -> state.frequencies = new LinkFrequencyModal(
                    frequencyBackground,
                    region(117, 255, 18, 18),
                    region(135, 255, 18, 18),
                    frequency(state.draft, 0),
                    frequency(state.draft, 1),
                    slot,
                    (first, second) -> {
                        putFrequency(state.draft, 0, first);
                        putFrequency(state.draft, 1, second);
                    }));
        }
        // In clock mode the color row moves down and shrinks to make room for the timezone row.
        int colorY = clock ? 145 : 139;
        int colorHeight = clock ? 10 : 12;
        text(ctx, LocalizedText.get("gadgetsngizmos.text.color"), 42, colorY + 2, 58, 9, 0.9f);
        ctx.graphics().fill(109, colorY, 166, colorY + colorHeight, 0xff000000 | style.color());
        ctx.graphics().renderOutline(109, colorY, 57, colorHeight, 0xff888888);
        // The picked color replaces only the color; size and icon are read from the current draft
        // and setStyle keeps the clock settings.
        hit(state, 109, colorY, 57, colorHeight, LocalizedText.get("gadgetsngizmos.text.card_color"), () -> state.colors = new ColorPickerModal(0xff000000 | style.color(), col -> setStyle(
                state,
                new ControlCardStyle(ControlCardStyle.fromTag(state.draft.getCompound("Card")).size(), col, ControlCardStyle.fromTag(state.draft.getCompound("Card")).icon())), () -> {
        }, () -> {
        }));
        text(ctx, LocalizedText.get("gadgetsngizmos.text.type"), 42, 160, 58, 10, 0.9f);
        String mode = state.draft.getString("Mode");
        // Type cycles toggle, button, slider, media, clock and back to toggle; any other value
        // goes to toggle.
        control(ctx, state, 109, 156, 57, Character.toUpperCase(mode.charAt(0)) + mode.substring(1), () -> state.draft.putString(
                "Mode",
                switch (state.draft.getString("Mode")) {
                    case "toggle" -> "button";
                    case "button" -> "slider";
                    case "slider" -> "media";
                    case "media" -> "clock";
                    default -> "toggle";
                }));
        text(ctx, LocalizedText.get("gadgetsngizmos.text.icon"), 211, 128, 29, 10, 0.9f);
        region(165, 249, 25, 24).draw(ctx.graphics(), 244, 119, 24, 24);
        item(ctx, stack(style.icon()), 248, 123, 16);
        hit(state, 244, 119, 24, 24, LocalizedText.get("gadgetsngizmos.text.choose_card_icon"), () -> {
            // The icon picker starts with the current icon selected; an empty result leaves the
            // draft as it is, otherwise the first id becomes the icon.
            List<PaintedSelectionModal.Entry> entries = ItemPickerScreen.registryEntries();
            state.items = new PaintedSelectionModal(
                    ItemPickerScreen.defaultAppearance(),
                    ctx.font(),
                    net.minecraft.network.chat.Component.translatable("gadgetsngizmos.text.select_card_icon"),
                    entries,
                    List.of(style.icon().toString()),
                    false,
                    ids -> {
                        if (ids.isEmpty()) {
                            return;
                        }
                        ControlCardStyle current = ControlCardStyle.fromTag(state.draft.getCompound("Card"));
                        setStyle(state, new ControlCardStyle(
                                current.size(),
                                current.color(),
                                ResourceLocation.parse(ids.getFirst())));
                    },
                    () -> state.items = null);
        });
        // Output strength is editable only for toggle and button, whose output is a fixed
        // strength.
        boolean fixedOutput = "button".equals(mode) || "toggle".equals(mode);
        if (fixedOutput) {
            text(ctx, LocalizedText.get("gadgetsngizmos.text.output"), 211, 145, 29, 10, 0.75f);
        }
        if (fixedOutput) {
            // Input is at most 2 characters; after trimming, only 0 to 15 is stored, and anything
            // else, including non-numbers, sets the range notice instead.
            control(ctx, state, 244, 143, 24, Integer.toString(state.draft.getInt("Strength")), () -> ctx.ui().editText(
                    LocalizedText.get("gadgetsngizmos.text.signal_strength_0_15"),
                    Integer.toString(state.draft.getInt("Strength")),
                    2,
                    val -> {
                        try {
                            int value = Integer.parseInt(val.strip());
                            if (value >= 0 && value <= 15) {
                                state.draft.putInt("Strength", value);
                                state.notice = "";
                                return;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        state.notice = LocalizedText.get("gadgetsngizmos.text.signal_strength_must_be_between_0_and_15");
                    }));
        }
        // Cancel only leaves the designer; the draft stays in state until the next edit() replaces
        // it.
        control(ctx, state, 207, 156, 43, LocalizedText.get("gadgetsngizmos.text.cancel"), () -> {
            state.editor = false;
            state.pending = false;
            state.notice = "";
        });
        // Save is ignored while one is pending. The captured UpdatedAt stamp lets render spot the
        // server's reply, and the draft goes out as its tag text form.
        control(ctx, state, 256, 156, 43, LocalizedText.get("gadgetsngizmos.text.save"), () -> {
            if (state.pending) {
                return;
            }
            state.pending = true;
            state.pendingStamp = ctx.data().getLong("UpdatedAt");
            state.notice = LocalizedText.get("gadgetsngizmos.text.saving_card");
            ctx.actions().send("card_save", state.draft.toString());
        });
    }

    /**
     * Routes a click to the open modal, else with the left button to a hit, then a slider, then a
     * card-drag press, in that order.
     */
    @Override
    public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button) {
        State state = (State) raw;
        TabletLayout.Bounds bounds = bounds(ctx);
        // Converted into canvas space, as in render.
        mouseX = (mouseX - bounds.left()) / bounds.scaleX();
        mouseY = (mouseY - bounds.top()) / bounds.scaleY();
        if (state.frequencies != null) {
            return state.frequencies.mouseClicked(ctx.font(), 320, 180, mouseX, mouseY, button);
        }
        if (state.colors != null) {
            return state.colors.mouseClicked(mouseX, mouseY, button);
        }
        if (state.items != null) {
            return state.items.mouseClicked(320, 180, mouseX, mouseY, button);
        }
        if (state.timezone != null) {
            return state.timezone.mouseClicked(mouseX, mouseY, button);
        }
        // Apart from modals, only the left button does anything.
        if (button != 0) {
            return false;
        }
        for (Hit hit : state.hits) {
            // Outside the designer, hits count only in the sidebar (x below 27) or inside the card
            // viewport, so clicks on clipped parts of cards are ignored.
            if (hit.area().contains(mouseX, mouseY) && (state.editor || mouseX < 27 || mouseY >= 24 && mouseY < 165)) {
                hit.action().run();
                return true;
            }
        }
        for (Slider slider : state.sliders) {
            if (slider.area().contains(mouseX, mouseY) && mouseY >= 24 && mouseY < 165) {
                // dragStrength -1 makes the first drag() always send a value; when
                // ctx.ui().projected() is true the drag ends at once, so one click sends one
                // value.
                state.dragging = slider;
                state.dragStrength = -1;
                drag(ctx, state, mouseX);
                if (ctx.ui().projected()) {
                    state.dragging = null;
                }
                return true;
            }
        }
        // A card press on the devices tab only arms a drag; it becomes a drag after moving 4
        // pixels in mouseDragged.
        if ("devices".equals(ctx.tab().id()) && !state.editor) {
            for (CardSlot card : state.cards) {
                if (card.area().contains(mouseX, mouseY) && mouseY >= 24 && mouseY < 165) {
                    state.dragCard = card;
                    // Slot positions are frozen at the press, because the live card list is
                    // rebuilt each frame in the changing drag order.
                    state.anchors = List.copyOf(state.cards);
                    state.dragX = mouseX;
                    state.dragStartX = mouseX;
                    state.dragY = mouseY;
                    state.dragStartY = mouseY;
                    // The starting order is the server order, or the still-unconfirmed pending
                    // order if one exists; dragOrder keeps that base for every recomputation.
                    state.order = ctx.data().getList("Channels", Tag.TAG_COMPOUND).stream()
                            .map(tag -> ((CompoundTag) tag).getUUID("Id"))
                            .toList();
                    if (!state.pendingOrder.isEmpty()) {
                        state.order = state.pendingOrder;
                    }
                    state.dragOrder = state.order;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Modals take drags first; otherwise a left-button drag moves a card or a slider.
     */
    @Override
    public boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        State state = (State) raw;
        TabletLayout.Bounds bounds = bounds(ctx);
        mouseX = (mouseX - bounds.left()) / bounds.scaleX();
        mouseY = (mouseY - bounds.top()) / bounds.scaleY();
        if (state.frequencies != null) {
            return state.frequencies.mouseDragged(320, 180, mouseY, button);
        }
        if (state.colors != null) {
            return state.colors.mouseDragged(mouseX, mouseY, button);
        }
        if (state.items != null) {
            return state.items.mouseDragged(320, 180, mouseY, button);
        }
        // The timezone dropdown swallows drags so nothing under it moves.
        if (state.timezone != null) {
            return true;
        }
        if (state.dragCard != null && button == 0) {
            state.dragX = mouseX;
            state.dragY = mouseY;
            // Small moves stay a click. Example: moving 3 by 2 is about 3.6 pixels, below 4; once
            // crossed, dragging stays on.
            if (Math.hypot(mouseX - state.dragStartX, mouseY - state.dragStartY) < 4 && !state.cardDragging) {
                return true;
            }
            state.cardDragging = true;
            double px = mouseX;
            double py = mouseY;
            // The target is the frozen slot whose center is nearest the pointer, excluding the
            // dragged card.
            CardSlot target = state.anchors.stream()
                    .filter(card -> !card.id().equals(state.dragCard.id()))
                    .min(java.util.Comparator.comparingDouble(card -> Math.hypot(
                            px - card.area().left() - card.area().width() / 2.0,
                            py - card.area().top() - card.area().height() / 2.0)))
                    .orElse(null);
            // Order changes only while the pointer is inside the target's slot and is always
            // rebuilt from dragOrder. Example: base [A, B, C], dragging A over C: index 2, remove
            // A gives [B, C], insert gives [B, C, A].
            if (target != null && target.area().contains(mouseX, mouseY)) {
                ArrayList<UUID> ordered = new ArrayList<>(state.dragOrder);
                int idx = ordered.indexOf(target.id());
                ordered.remove(state.dragCard.id());
                ordered.add(idx, state.dragCard.id());
                state.order = List.copyOf(ordered);
            }
            return true;
        }
        if (state.dragging != null && button == 0) {
            drag(ctx, state, mouseX);
            return true;
        }
        return false;
    }

    /**
     * Ends button presses, modal drags, card drags and slider drags, committing a reorder or the
     * last slider value.
     */
    @Override
    public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button) {
        State state = (State) raw;
        TabletLayout.Bounds bounds = bounds(ctx);
        // Cleared before modal routing, so the pushed button look ends even when a modal takes the
        // release.
        state.buttonHeld = false;
        if (state.frequencies != null) {
            return state.frequencies.mouseReleased((mouseX - bounds.left()) / bounds.scaleX(), (mouseY - bounds.top()) / bounds.scaleY(), button);
        }
        if (state.colors != null) {
            return state.colors.mouseReleased((mouseX - bounds.left()) / bounds.scaleX(), (mouseY - bounds.top()) / bounds.scaleY(), button);
        }
        if (state.items != null) {
            return state.items.mouseReleased();
        }
        if (state.timezone != null) {
            return true;
        }
        if (state.dragCard != null) {
            double px = (mouseX - bounds.left()) / bounds.scaleX();
            double py = (mouseY - bounds.top()) / bounds.scaleY();
            // A reorder is sent only for a real drag released inside the viewport; otherwise the
            // drag is dropped. The pipe-joined ids also become pendingOrder, shown until the
            // server echoes them.
            if (state.cardDragging && px >= 38 && px < 308 && py >= 24 && py < 165) {
                state.pendingOrder = state.order;
                ctx.actions().send(
                        "card_reorder",
                        String.join("|", state.order.stream().map(UUID::toString).toList()));
            }
            state.dragCard = null;
            state.cardDragging = false;
            return true;
        }
        if (state.dragging != null && button == 0) {
            // A final drag() at the release point sends the last value if it changed.
            drag(ctx, state, (mouseX - bounds.left()) / bounds.scaleX());
            state.dragging = null;
            return true;
        }
        return false;
    }

    /**
     * Scrolls the grid one row per notch; modals and the designer take or block scrolling first.
     */
    @Override
    public boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, double deltaX, double deltaY) {
        State state = (State) raw;
        if (state.frequencies != null) {
            return state.frequencies.mouseScrolled(deltaY);
        }
        if (state.colors != null) {
            return true;
        }
        if (state.items != null) {
            return state.items.mouseScrolled(deltaY);
        }
        if (state.timezone != null) {
            return state.timezone.mouseScrolled(deltaY);
        }
        if (state.editor) {
            return false;
        }
        // Only the lower bound is applied here; grid clamps the upper bound on the next render.
        state.scroll = Math.max(0, state.scroll - (int) Math.signum(deltaY));
        return true;
    }

    /**
     * Modals get keys first; then Escape leaves the designer and drops any
     * pending save.
     */
    @Override
    public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState raw, int key, int scan, int modifiers) {
        State state = (State) raw;
        if (state.frequencies != null) {
            return state.frequencies.keyPressed(key, scan, modifiers);
        }
        if (state.colors != null) {
            return state.colors.keyPressed(key, scan, modifiers);
        }
        if (state.items != null) {
            return state.items.keyPressed(key, scan, modifiers);
        }
        if (state.timezone != null) {
            return state.timezone.keyPressed(key);
        }
        if (state.editor && key == GLFW.GLFW_KEY_ESCAPE) {
            state.editor = false;
            state.pending = false;
            state.notice = "";
            return true;
        }
        return false;
    }

    /**
     * Typed characters go only to an open modal; with none open it returns false.
     */
    @Override
    public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState raw, char character, int modifiers) {
        State state = (State) raw;
        if (state.frequencies != null) {
            return state.frequencies.charTyped(character, modifiers);
        }
        if (state.colors != null) {
            return state.colors.charTyped(character, modifiers);
        }
        if (state.timezone != null) {
            return state.timezone.charTyped(character);
        }
        return state.items != null && state.items.charTyped(character, modifiers);
    }

    /**
     * Maps the pointer's fraction across the slider to 0 to 15. Example: left 51, width 58, x 80
     * gives 29 / 58 = 0.5, so round(7.5) = 8. A value is sent only when it changes.
     */
    private static void drag(TabletAppClientContext ctx, State state, double x) {
        int strength = (int) Math.round(Math.clamp((x - state.dragging.area().left()) / state.dragging.area().width(), 0.0, 1.0) * 15.0);
        if (strength == state.dragStrength) {
            return;
        }
        state.dragStrength = strength;
        ctx.actions().send("channel_slider", state.dragging.id() + "|" + strength);
    }

    /**
     * A null row starts a new card with defaults; otherwise the draft is a copy, so designer edits
     * never touch the displayed row.
     */
    private static void edit(State state, CompoundTag row) {
        state.editor = true;
        state.pending = false;
        state.notice = "";
        state.draft = row == null ? new CompoundTag() : row.copy();
        if (row == null) {
            state.draft.putString("Label", "New Card");
            state.draft.putString("Mode", "toggle");
            state.draft.putInt("Strength", 15);
            state.draft.putInt("SliderValue", 0);
            state.draft.putInt("FirstColor", 0xffffffff);
            state.draft.putInt("SecondColor", 0xffffffff);
            state.draft.put("Card", new ControlCardStyle(ControlCardStyle.Size.SINGLE, 0x303030, ResourceLocation.withDefaultNamespace("redstone")).toTag());
        }
    }

    /**
     * Rebuilds the card style with the given size, color and icon but always keeps the clock
     * settings already in the draft.
     */
    private static void setStyle(State state, ControlCardStyle style) {
        state.draft.put("Card", new ControlCardStyle(
                style.size(),
                style.color(),
                style.icon(),
                ControlCardStyle.fromTag(state.draft.getCompound("Card")).clock()).toTag());
    }

    /**
     * Replaces only the clock settings, keeping size, color and icon from the draft.
     */
    private static void setClock(State state, ClockCardSettings clock) {
        ControlCardStyle style = ControlCardStyle.fromTag(state.draft.getCompound("Card"));
        state.draft.put("Card", new ControlCardStyle(style.size(), style.color(), style.icon(), clock).toTag());
    }

    /**
     * Builds the frequency item for slot 0 or 1. 0xffffffff is -1 as an int, so the default color
     * fails the non-negative test and the item stays undyed.
     */
    private static ItemStack frequency(CompoundTag row, int idx) {
        ItemStack stack = stack(ResourceLocation.tryParse(row.getString(idx == 0 ? "FirstItem" : "SecondItem")));
        int color = row.contains(idx == 0 ? "FirstColor" : "SecondColor")
                ? row.getInt(idx == 0 ? "FirstColor" : "SecondColor") : 0xffffffff;
        if (!stack.isEmpty() && color >= 0) {
            stack.set(DataComponents.DYED_COLOR, new net.minecraft.world.item.component.DyedItemColor(color, false));
        }
        return stack;
    }

    /**
     * Stores the item's registry id and its dye color, or -1 when undyed, matching what
     * frequency() reads back.
     */
    private static void putFrequency(CompoundTag row, int idx, ItemStack stack) {
        row.putString(idx == 0 ? "FirstItem" : "SecondItem", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        var color = stack.get(DataComponents.DYED_COLOR);
        row.putInt(idx == 0 ? "FirstColor" : "SecondColor", color == null ? 0xffffffff : color.rgb());
    }

    /**
     * A null or unregistered id gives an empty stack, which item() then skips drawing.
     */
    private static ItemStack stack(ResourceLocation id) {
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Per-screen state. Hit, slider and card lists are rebuilt every frame; the rest carries
     * editing, drag and pending-server state between frames.
     */
    private static final class State implements TabletAppClientState {
        private final List<Hit> hits = new ArrayList<>();
        private final List<Slider> sliders = new ArrayList<>();
        /**
         * The card being edited, shaped like a Channels row with Label, Mode, Strength,
         * frequencies and a Card style.
         */
        private CompoundTag draft = new CompoundTag();
        private boolean editor;
        private boolean pending;
        /**
         * UpdatedAt at the moment Save was pressed; a different stamp signals the server's reply.
         */
        private long pendingStamp;
        /**
         * Scroll offset in whole grid rows.
         */
        private int scroll;
        private Slider dragging;
        /**
         * Last strength sent for the dragged slider; -1 means none sent yet.
         */
        private int dragStrength;
        private String notice = "";
        private LinkFrequencyModal frequencies;
        private ColorPickerModal colors;
        private PaintedSelectionModal items;
        /**
         * Disc id the cached track was resolved for.
         */
        private ResourceLocation disc;
        private MusicDiscCatalog.Track track;
        private String pressed = "";
        private boolean buttonHeld;
        /**
         * System.nanoTime deadline for the pushed-button look.
         */
        private long pressedUntil;
        private TabletSearchDropdown timezone;
        private final List<CardSlot> cards = new ArrayList<>();
        /**
         * Card slots frozen at the press that started a card drag.
         */
        private List<CardSlot> anchors = List.of();
        /**
         * Working order shown while a card is dragged.
         */
        private List<UUID> order = List.of();
        /**
         * Order sent by the last drop, shown until the server data matches it.
         */
        private List<UUID> pendingOrder = List.of();
        /**
         * Order at the press; each drag step starts again from it.
         */
        private List<UUID> dragOrder = List.of();
        private CardSlot dragCard;
        /**
         * True once the pointer has moved 4 pixels after a card press.
         */
        private boolean cardDragging;
        private double dragStartX;
        private double dragStartY;
        private double dragX;
        private double dragY;

        /**
         * Keeps the editing flag and scroll, and the draft only while editing.
         */
        @Override
        public CompoundTag saveDraft() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Editing", editor);
            tag.putInt("Scroll", scroll);
            if (editor) {
                tag.put("Card", draft.copy());
            }
            return tag;
        }

        /**
         * Restores editing and scroll (floored at 0); a missing Card gives an empty draft.
         */
        @Override
        public void loadDraft(CompoundTag tag) {
            editor = tag.getBoolean("Editing");
            scroll = Math.max(0, tag.getInt("Scroll"));
            draft = tag.getCompound("Card").copy();
        }
    }

    private record CardSlot(UUID id, TabletLayout.Rect area) {
    }

    private record Hit(TabletLayout.Rect area, Runnable action, String tooltip) {
    }

    private record Slider(TabletLayout.Rect area, String id, int strength) {
    }

    /**
     * A 12-pixel button whose label doubles as its tooltip.
     */
    private void control(TabletAppClientContext ctx, State state, int x, int y, int width, String label, Runnable action) {
        artwork.button(ctx.graphics(), x, y, width, 12);
        text(ctx, label, x + 2, y + 1, width - 4, 10, 0.8f);
        hit(state, x, y, width, 12, label, action);
    }

    /**
     * Registration order sets priority, because click and tooltip loops stop at the first match.
     */
    private static void hit(State state, int x, int y, int width, int height, String tooltip, Runnable action) {
        state.hits.add(new Hit(new TabletLayout.Rect(x, y, width, height), action, tooltip));
    }

    private static void text(TabletAppClientContext ctx, String label, int x, int y, int width, int height, float scale) {
        GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), net.minecraft.network.chat.Component.literal(label), x, y, width, height, scale, TEXT, false);
    }

    /**
     * Empty stacks are skipped; items draw at 16 pixels, so the pose is scaled by size / 16.
     */
    private static void item(TabletAppClientContext ctx, ItemStack stack, int x, int y, int size) {
        if (stack.isEmpty()) {
            return;
        }
        ctx.graphics().pose().pushPose();
        try {
            ctx.graphics().pose().translate(x, y, 0.0f);
            ctx.graphics().pose().scale(size / 16.0f, size / 16.0f, 1.0f);
            ctx.graphics().renderItem(stack, 0, 0);
        } finally {
            ctx.graphics().pose().popPose();
        }
    }

    /**
     * The atlas is sampled as a 320 by 400 texture; each call builds a new region.
     */
    private GuiTextureRegion region(int x, int y, int width, int height) {
        return new GuiTextureRegion(atlas, 320, 400, x, y, width, height);
    }

    /**
     * Stretches the fixed canvas over the current tablet surface; the result supplies the offsets
     * and scales used to map drawing and mouse input.
     */
    private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
        var surface = ctx.surface();
        return CANVAS.stretch(surface.left(), surface.top(), surface.width(), surface.height());
    }
}
