/*
 * Draws a paged grid of remote-device cards on a fixed 320 by 180 canvas that is stretched over
 * the tablet surface, and turns clicks on them into named actions sent through the context. Each
 * render pass reads the "Devices" list from the context data and rebuilds the list of hit areas,
 * tooltips and click actions in canvas coordinates. The mouse handlers later test clicks against
 * that same list. Card colours picked in the colour modal are kept as local overrides in the
 * per-screen State until the server data shows the same colour. While the modal is open, it
 * receives all clicks, drags, keys and scrolls.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.ui.ColorPickerModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.tablet.ControlCardGrid;
import com.solraro.gadgetsandgizmos.lib.tablet.ControlCardStyle;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class PaintedDeviceCardsRenderer implements TabletAppClientRenderer {
    /**
     * The virtual canvas size. Every drawing and hit coordinate in this class is in these units,
     * and bounds() maps them onto the real surface.
     */
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);
    /**
     * The scrolling card area, spanning canvas x 6 to 314 and y 24 to 165. Cards are clipped to
     * it, and clicks, scrolls and tooltips only count inside it.
     */
    private static final TabletLayout.Rect CONTENT = new TabletLayout.Rect(6, 24, 308, 141);

    private final PaintedCardArtwork artwork;
    private final ColorPickerModal.TextureAppearance colorAppearance;

    public PaintedDeviceCardsRenderer(ResourceLocation atlas) {
        this(atlas, null);
    }

    public PaintedDeviceCardsRenderer(ResourceLocation atlas, ColorPickerModal.TextureAppearance colorAppearance) {
        this.artwork = new PaintedCardArtwork(atlas);
        this.colorAppearance = colorAppearance;
    }

    /**
     * The three open buttons on each device card, in ordinal order from left to right.
     * availability names the optional boolean device tag that can disable the button, and color is
     * the button tint.
     */
    public enum View {
        CONTROL("Control", "ControlAvailable", 0x40BAD2),
        GRAPH("Graph", "GraphAvailable", 0xB58AE3),
        PLOT("Plot", "PlotAvailable", 0x6BCB89);

        private final String label;
        private final String availability;
        private final int color;

        View(String label, String availability, int color) {
            this.label = label;
            this.availability = availability;
            this.color = color;
        }
    }

    @Override public boolean ownsTabletSurface() { return true; }
    @Override public TabletAppClientState createScreenState() { return new State(); }

    protected void addDevice(TabletAppClientContext ctx) {
        ctx.actions().send("add_device", "");
    }

    /**
     * The payload is the device key and the new name joined by a pipe.
     */
    protected void renameDevice(TabletAppClientContext ctx, String key, String name) {
        ctx.actions().send("rename_device", key + "|" + name);
    }

    protected void removeDevice(TabletAppClientContext ctx, String key) {
        ctx.actions().send("remove_device", key);
    }

    /**
     * The alpha byte is masked off and the colour is sent as six uppercase hex digits, so
     * 0xFF40BAD2 becomes "40BAD2".
     */
    protected void colorDevice(TabletAppClientContext ctx, String key, int rgb) {
        ctx.actions().send("color_device", key + "|" + String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF));
    }

    /**
     * The action name is the lower-cased constant name ("control", "graph" or "plot"), and the
     * payload is the device key.
     */
    protected void openDevice(TabletAppClientContext ctx, String key, View view) {
        ctx.actions().send(view.name().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public void render(TabletAppClientContext ctx, TabletAppClientState rawState) {
        State state = state(rawState);
        ListTag devices = ctx.data().getList("Devices", Tag.TAG_COMPOUND);
        // When the modal has closed itself, drop it and clear colorKey so that device() can again
        // discard overrides the server has confirmed.
        if (state.picker != null && !state.picker.isOpen()) {
            state.picker = null;
            state.colorKey = "";
        }
        // An error reported in the data clears every local colour override, unless a pick is still
        // in progress.
        if (ctx.data().contains("Error") && state.picker == null) {
            state.colors.clear();
        }
        // Overrides for keys that no longer appear in the device list are removed, so a deleted
        // device leaves no stale colour behind.
        HashSet<String> activeKeys = new HashSet<>();
        for (int index = 0; index < devices.size(); index++) {
            activeKeys.add(devices.getCompound(index).getString("Key"));
        }
        state.colors.keySet().retainAll(activeKeys);
        // The trailing "add new" card counts as one extra card. With 3 devices there are 4 cards
        // and maxPage is 0. With 4 devices there are 5 cards and maxPage is 1.
        int maxPage = devices.size() / 4;
        // The page is clamped on every render because a saved draft or a shrinking device list can
        // leave it past the end.
        state.page = Math.clamp(state.page, 0, maxPage);
        int first = state.page * 4;
        // Example: 5 devices on page 1 gives first = 4 and visible = min(4, 6 - 4) = 2, which is
        // device 4 plus the add card.
        int visible = Math.min(4, devices.size() + 1 - first);
        List<ControlCardGrid.Cell> cells =
            ControlCardGrid.arrange(Collections.nCopies(visible, ControlCardStyle.Size.WIDE), 4);

        // Hits are rebuilt from scratch on every frame, so a click always uses the layout that was
        // drawn last.
        state.hits.clear();
        TabletLayout.Bounds bounds = bounds(ctx);
        // The mouse position is converted into canvas units so it can be compared with card
        // rectangles.
        double mouseX = (ctx.mouseX() - bounds.left()) / bounds.scaleX();
        double mouseY = (ctx.mouseY() - bounds.top()) / bounds.scaleY();

        GuiGraphics g = ctx.graphics();
        g.pose().pushPose();
        try {
            // Everything up to popPose is drawn in canvas units. The translate and scale map those
            // units onto the surface bounds.
            g.pose().translate(bounds.left(), bounds.top(), 0.0F);
            g.pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1.0F);
            artwork.background(g);
            // Clips card drawing to CONTENT. The page, error and modal drawing after this block is
            // not clipped.
            try (GuiPoseScissor ignored = GuiPoseScissor.push(
                g,
                CONTENT.left(),
                CONTENT.top(),
                CONTENT.left() + CONTENT.width(),
                CONTENT.top() + CONTENT.height()
            )) {
                for (int visibleIndex = 0; visibleIndex < cells.size(); visibleIndex++) {
                    ControlCardGrid.Cell cell = cells.get(visibleIndex);
                    // Each grid column is 78 units wide and each row 72 units tall, and 6 units of
                    // the pitch are left as a gap. Row 0 starts at y 26 and row 1 at y 98.
                    int x = 7 + cell.column() * 78;
                    int y = 26 + cell.row() * 72;
                    int width = cell.columns() * 78 - 6;
                    int height = cell.rows() * 72 - 6;
                    // Cells that lie entirely above or below CONTENT are skipped, so they draw
                    // nothing and register no hit. A cell at row 2 would start at y 170, past the
                    // bottom at 165.
                    if (y + height <= CONTENT.top() || y >= CONTENT.top() + CONTENT.height()) {
                        continue;
                    }

                    int deviceIndex = first + visibleIndex;
                    // An index equal to the device count is the add card that always follows the
                    // last device.
                    if (deviceIndex == devices.size()) {
                        artwork.frame(g, ControlCardStyle.Size.WIDE, 0x303030, x, y, width, height);
                        artwork.addIcon(g, x + (width - 28) / 2, y + 9, 28, 30);
                        text(ctx, LocalizedText.get("gadgetsngizmos.text.add_new"), x + 6, y + 45, width - 12, 12, 0.9F,
                            true, 0xFFFFFFFF);
                        hit(
                            state,
                            x,
                            y,
                            width,
                            height,
                            LocalizedText.get("gadgetsngizmos.text.add_a_remote_device_in_reader_mode"),
                            () -> addDevice(ctx)
                        );
                    } else {
                        device(ctx, state, devices.getCompound(deviceIndex), x, y, width, height, mouseX, mouseY);
                    }
                }

                // When there are no devices, hint text is drawn to the right of the lone add card.
                if (devices.isEmpty()) {
                    text(ctx, LocalizedText.get("gadgetsngizmos.text.no_remote_devices"), 171, 43, 133, 14, 0.9F, false,
                        0xFFE3E3E3);
                    GuiControlPreviews.drawFittedWrappedText(
                        g,
                        ctx.font(),
                        Component.translatable("gadgetsngizmos.text.use_add_new_to_pair_a_controller"),
                        171,
                        62,
                        133,
                        27,
                        0.75F,
                        3,
                        0xFFAAAAAA,
                        false
                    );
                }
            }

            // The page footer only appears when there is more than one page. It shows pages
            // counted from 1.
            if (maxPage > 0) {
                text(ctx, LocalizedText.get("gadgetsngizmos.text.page") + (state.page + 1) + " / " + (maxPage + 1), 24, 169, 90, 8,
                    0.65F, false, 0xFFAAAAAA);
                text(ctx, LocalizedText.get("gadgetsngizmos.text.scroll_to_browse_devices"), 197, 169, 112, 8, 0.6F,
                    true, 0xFFAAAAAA);
            }
            if (ctx.data().contains("Error")) {
                text(ctx, LocalizedText.read(ctx.data(), "Error").getString(), 10, 169, 300, 8, 0.65F, false, 0xFFF28B8B);
            }
            if (state.picker != null) {
                // Raising z puts the modal above all the card drawing done earlier in this pass.
                g.pose().translate(0.0F, 0.0F, 200.0F);
                if (colorAppearance == null) {
                    state.picker.render(g, ctx.font(), 320, 180, ColorPickerModal.Chrome.DEFAULT, (int) mouseX, (int) mouseY);
                } else {
                    state.picker.renderTextured(g, ctx.font(), 320, 180, colorAppearance, (int) mouseX, (int) mouseY);
                }
            }
        } finally {
            g.pose().popPose();
        }

        // Tooltips use screen coordinates because the pose has already been popped. The first
        // matching hit wins, and no tooltip is shown while the modal is open.
        if (state.picker == null && CONTENT.contains(mouseX, mouseY)) {
            for (Hit hit : state.hits) {
                if (hit.area().contains(mouseX, mouseY)) {
                    g.renderComponentTooltip(ctx.font(), List.of(Component.literal(hit.tooltip())), ctx.mouseX(), ctx.mouseY());
                    break;
                }
            }
        }
    }

    private void device(
        TabletAppClientContext ctx,
        State state,
        CompoundTag device,
        int x,
        int y,
        int width,
        int height,
        double mouseX,
        double mouseY
    ) {
        String key = device.getString("Key");
        String name = device.getString("Name");
        boolean online = device.getBoolean("Online");
        // The server colour, with alpha removed, or a dark grey when the tag is absent.
        int defaultColor = device.contains("Color") ? device.getInt("Color") & 0xFFFFFF : 0x303030;
        // A local override is dropped once the server colour matches it. The device being edited
        // is skipped, so live picker changes are not dropped.
        if (!state.colorKey.equals(key) && state.colors.containsKey(key)
            && state.colors.get(key) == defaultColor) {
            state.colors.remove(key);
        }
        int color = state.colors.getOrDefault(key, defaultColor);
        artwork.frame(ctx.graphics(), ControlCardStyle.Size.WIDE, color, x, y, width, height);
        text(ctx, name, x + 6, y + 5, width - 46, 11, 0.8F, false, 0xFFFFFFFF);

        // The eyedropper button sits 36 units in from the card's right edge. Its hit area is one
        // unit larger on each side than the drawn button.
        TabletLayout.Rect dropper = new TabletLayout.Rect(x + width - 36, y + 3, 10, 10);
        ColorPickerModal.renderButton(ctx.graphics(), x + width - 35, y + 4, 8, dropper.contains(mouseX, mouseY));
        // The colour shown now is captured so the modal opens on it, and confirm can fall back to
        // it if no change was made.
        int initialColor = color;
        hit(
            state,
            dropper.left(),
            dropper.top(),
            dropper.width(),
            dropper.height(),
            LocalizedText.get("gadgetsngizmos.text.card_color"),
            () -> {
                // The override in place before opening is saved, so the last callback can restore
                // it exactly, including removing it when there was none.
                Integer previous = state.colors.get(key);
                state.colorKey = key;
                // The first callback stores each picked value as a local override, masked to RGB.
                // The second sends the override, or the starting colour, to the server. The third
                // rolls the override back.
                state.picker = new ColorPickerModal(
                    0xFF000000 | initialColor,
                    value -> state.colors.put(key, value & 0xFFFFFF),
                    () -> colorDevice(ctx, key, state.colors.getOrDefault(key, initialColor)),
                    () -> {
                        if (previous == null) {
                            state.colors.remove(key);
                        } else {
                            state.colors.put(key, previous);
                        }
                    }
                );
            }
        );

        artwork.deleteIcon(ctx.graphics(), x + width - 24, y + 4, 8);
        artwork.editIcon(ctx.graphics(), x + width - 13, y + 4, 8);
        // The remove and rename hit areas sit side by side to the right of the eyedropper,
        // matching the two icons drawn just above.
        hit(
            state,
            x + width - 25,
            y + 3,
            10,
            10,
            LocalizedText.get("gadgetsngizmos.text.remove") + name,
            () -> removeDevice(ctx, key)
        );
        hit(
            state,
            x + width - 14,
            y + 3,
            11,
            10,
            LocalizedText.get("gadgetsngizmos.text.rename") + name,
            () -> ctx.ui().editText(
                LocalizedText.get("gadgetsngizmos.text.device_name"),
                name,
                48,
                value -> renameDevice(ctx, key, value)
            )
        );
        // A tooltip-only hit over the name, so long truncated names can be read. Because clicks
        // stop at the first matching hit, clicking it still counts as handled.
        hit(state, x + 5, y + 4, width - 43, 13, name, null);
        text(
            ctx,
            online ? LocalizedText.get("gadgetsngizmos.text.online") : LocalizedText.get("gadgetsngizmos.text.offline"),
            x + 6,
            y + 24,
            width - 12,
            10,
            0.75F,
            false,
            online ? 0xFF83C993 : 0xFF999999
        );

        int gap = 3;
        // The three buttons share the inner width minus the 6-unit side margins and two 3-unit
        // gaps. For a 150-unit card each button is (150 - 18) / 3 = 44 units wide.
        int buttonWidth = (width - 18) / 3;
        for (View view : View.values()) {
            int buttonX = x + 6 + view.ordinal() * (buttonWidth + gap);
            int buttonY = y + 46;
            // A button is usable only when the device is online and its availability tag is absent
            // or true.
            boolean available = online && (!device.contains(view.availability) || device.getBoolean(view.availability));
            artwork.button(ctx.graphics(), buttonX, buttonY, buttonWidth, 12, view.color);
            // Unavailable buttons get a dark overlay. Available ones get a light overlay while
            // hovered.
            if (!available) {
                ctx.graphics().fill(buttonX + 1, buttonY + 1, buttonX + buttonWidth - 1, buttonY + 11, 0x66000000);
            } else if (new TabletLayout.Rect(buttonX, buttonY, buttonWidth, 12).contains(mouseX, mouseY)) {
                ctx.graphics().fill(buttonX + 1, buttonY + 1, buttonX + buttonWidth - 1, buttonY + 11, 0x22FFFFFF);
            }
            text(
                ctx,
                view.label,
                buttonX + 2,
                buttonY + 1,
                buttonWidth - 4,
                10,
                0.75F,
                true,
                available ? 0xFFFFFFFF : 0xFF888888
            );
            // Unavailable buttons still register a hit, with no action, so they show a reason as a
            // tooltip and absorb the click.
            hit(
                state,
                buttonX,
                buttonY,
                buttonWidth,
                12,
                available ? view.label + " " + name :
                    (online ? view.label + " unavailable" : LocalizedText.get("gadgetsngizmos.text.device_offline")),
                available ? () -> openDevice(ctx, key, view) : null
            );
        }
    }

    @Override
    public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState rawState, double mouseX, double mouseY, int button) {
        State state = state(rawState);
        TabletLayout.Bounds bounds = bounds(ctx);
        double x = (mouseX - bounds.left()) / bounds.scaleX();
        double y = (mouseY - bounds.top()) / bounds.scaleY();
        // While the modal is open it takes every click, including clicks outside CONTENT.
        if (state.picker != null) {
            return state.picker.mouseClicked(x, y, button);
        }
        // Only the left button is accepted, plus the right button when the UI is projected.
        if (button != 0 && !(button == 1 && ctx.ui().projected())) {
            return false;
        }
        if (!CONTENT.contains(x, y)) {
            return false;
        }
        // Hits are tested in the order they were added. The first one containing the point handles
        // the click, even when it has no action.
        for (Hit hit : state.hits) {
            if (hit.area().contains(x, y)) {
                if (hit.action() != null) hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(
        TabletAppClientContext ctx,
        TabletAppClientState rawState,
        double mouseX,
        double mouseY,
        double deltaX,
        double deltaY
    ) {
        State state = state(rawState);
        // The modal swallows scrolling, so the page cannot change underneath it.
        if (state.picker != null) return true;
        // CONTENT is projected into screen space here, so the raw mouse position can be tested
        // without converting it.
        if (deltaY == 0.0 || !CANVAS.project(bounds(ctx), CONTENT).contains(mouseX, mouseY)) {
            return false;
        }
        int maxPage = ctx.data().getList("Devices", Tag.TAG_COMPOUND).size() / 4;
        // Scrolling up (positive deltaY) moves to the previous page. Each event moves one page,
        // whatever its size, and the result is clamped to the valid range.
        state.page = Math.clamp(state.page - (int) Math.signum(deltaY), 0, maxPage);
        // The scroll is reported as handled only when there is more than one page to move through.
        return maxPage > 0;
    }

    @Override
    public boolean mouseDragged(
        TabletAppClientContext ctx,
        TabletAppClientState rawState,
        double mouseX,
        double mouseY,
        int button,
        double deltaX,
        double deltaY
    ) {
        // Drag and release events only matter to the modal. They are converted to canvas units the
        // same way as clicks.
        ColorPickerModal picker = state(rawState).picker;
        TabletLayout.Bounds bounds = bounds(ctx);
        return picker != null && picker.mouseDragged((mouseX - bounds.left()) / bounds.scaleX(), (mouseY - bounds.top()) / bounds.scaleY(), button);
    }

    @Override
    public boolean mouseReleased(
        TabletAppClientContext ctx,
        TabletAppClientState rawState,
        double mouseX,
        double mouseY,
        int button
    ) {
        ColorPickerModal picker = state(rawState).picker;
        TabletLayout.Bounds bounds = bounds(ctx);
        return picker != null && picker.mouseReleased((mouseX - bounds.left()) / bounds.scaleX(), (mouseY - bounds.top()) / bounds.scaleY(), button);
    }

    @Override
    public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState rawState, int key, int scanCode, int modifiers) {
        ColorPickerModal picker = state(rawState).picker;
        return picker != null && picker.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState rawState, char character, int modifiers) {
        ColorPickerModal picker = state(rawState).picker;
        return picker != null && picker.charTyped(character, modifiers);
    }

    private static void hit(State state, int x, int y, int width, int height, String tooltip, Runnable action) {
        state.hits.add(new Hit(new TabletLayout.Rect(x, y, width, height), action, tooltip));
    }
    private static void text(
        TabletAppClientContext ctx,
        String text,
        int x,
        int y,
        int width,
        int height,
        float scale,
        boolean centered,
        int color
    ) {
        GuiControlPreviews.drawFittedText(
            ctx.graphics(),
            ctx.font(),
            Component.literal(text),
            x,
            y,
            width,
            height,
            scale,
            color,
            centered
        );
    }

    /**
     * Recomputed on every call from the current surface, so a resized surface takes effect
     * straight away.
     */
    private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
        TabletAppClientSurface surface = ctx.surface();
        return CANVAS.stretch(surface.left(), surface.top(), surface.width(), surface.height());
    }

    /**
     * The host must pass the state created by createScreenState. Any other state type is rejected
     * with an exception.
     */
    private static State state(TabletAppClientState value) {
        if (value instanceof State state) return state;
        throw new IllegalArgumentException(LocalizedText.get("gadgetsngizmos.text.device_cards_received_another_application_s_state"));
    }

    private record Hit(TabletLayout.Rect area, Runnable action, String tooltip) {
    }

    /**
     * Per-screen client state. Only the page number is saved to and restored from the draft. Hits,
     * colour overrides and the open modal are rebuilt or lost.
     */
    private static final class State implements TabletAppClientState {
        /**
         * The hit areas from the last render, in canvas units, read by mouseClicked and by the
         * tooltip pass.
         */
        private final List<Hit> hits = new ArrayList<>();
        private int page;
        /**
         * Local colour overrides by device key, RGB without alpha, shown before the server
         * confirms them.
         */
        private final Map<String, Integer> colors = new HashMap<>();
        private ColorPickerModal picker;
        /**
         * The key of the device whose colour is being edited, or empty when no pick is in
         * progress.
         */
        private String colorKey = "";

        @Override public CompoundTag saveDraft() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Page", page);
            return tag;
        }

        @Override public void loadDraft(CompoundTag tag) {
            // Negative saved pages become 0. The upper bound is clamped in render, once the device
            // count is known.
            page = Math.max(0, tag.getInt("Page"));
        }
    }
}
