/*
 * Shows details of one block from the tablet's NBT data compound and lets the user request an
 * inspection or set a redstone signal. Render, click and scroll first call configure, which
 * rebuilds the cached rows and block state only when the data compound differs from the last one
 * seen, then sizes the scroll state and scrollbar to the current content height. Everything is
 * drawn on a fixed 320x180 canvas stretched onto the tablet surface, so mouse positions are mapped
 * back into canvas units before hit tests. Per-screen state lives in State, and user actions go
 * out as "inspect" and "signal" strings through ctx.actions().
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiBlockPreview;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiScrollbar;
import com.solraro.gadgetsandgizmos.lib.client.ui.ListScrollState;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PaintedBlockInspectorRenderer implements TabletAppClientRenderer {
    /**
     * Design-space size; every hard-coded coordinate in this class is in these canvas units, not
     * screen pixels.
     */
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);
    /**
     * Used for both drawing the button and hit-testing clicks; the hover highlight in render uses
     * its own fixed coordinates and will not follow if this moves.
     */
    private static final TabletLayout.Rect INSPECT = new TabletLayout.Rect(15, 140, 71, 15);
    /**
     * Slider track; the thumb is 4 wide, so usable travel is width - 4 = 194 units, from x 104 to
     * 298.
     */
    private static final TabletLayout.Rect SIGNAL = new TabletLayout.Rect(104, 151, 198, 10);
    private static final int TEXT = 0xFFE3E3E3;
    private static final int MUTED = 0xFF9A9A9A;
    private final ResourceLocation texture;
    /**
     * button and track are sliced from the same texture region with the same insets, so they look
     * identical.
     */
    private final GuiNineSlice button;
    private final GuiNineSlice track;

    /**
     * Mutable per-screen state, kept between frames and input events. snapshot is null until the
     * first configure, which forces the first rebuild; pendingSignal is -1 when there is no local
     * slider value, so the display falls back to the data's Signal.
     */
    private static final class State implements TabletAppClientState {
        private final ListScrollState scroll = new ListScrollState();
        private final GuiScrollbar bar;
        private CompoundTag snapshot;
        private String target = "";
        private List<Row> rows = List.of();
        private BlockState block = Blocks.AIR.defaultBlockState();
        /**
         * True only while a left-button press that started on the slider is being dragged.
         */
        private boolean signalHeld;
        private int pendingSignal = -1;

        private State(GuiScrollbar bar) {
            this.bar = bar;
        }
    }

    /**
     * height is the row's vertical footprint in canvas units, computed in row() from the wrapped
     * line count.
     */
    private record Row(String name, String value, List<FormattedCharSequence> lines, int height) {}

    public PaintedBlockInspectorRenderer(ResourceLocation texture) {
        this.texture = texture;
        this.button = PaintedGuiStyle.slice(region(0, 195, 43, 11), 2, 2, 2, 2);
        this.track = PaintedGuiStyle.slice(region(0, 195, 43, 11), 2, 2, 2, 2);
    }

    @Override
    public boolean ownsTabletSurface() {
        return true;
    }

    @Override
    public TabletAppClientState createScreenState() {
        // The scrollbar's position and size are set each time configure runs, not here.
        return new State(new GuiScrollbar(region(79, 42, 2, 8), region(49, 185, 2, 8)));
    }

    /**
     * Sends an empty payload; protected so a subclass can change how inspection is requested.
     */
    protected void inspect(TabletAppClientContext ctx) {
        ctx.actions().send("inspect", "");
    }

    /**
     * val is 0..15 when coming from updateSignal and is sent as a decimal string.
     */
    protected void signal(TabletAppClientContext ctx, int val) {
        ctx.actions().send("signal", Integer.toString(val));
    }

    /**
     * Draws the left preview panel, the Inspect button, and then either a hint or the header,
     * scrolling rows and slider on the right. The tooltip is only collected here and is drawn
     * after popPose, so it appears in unscaled screen coordinates.
     */
    @Override
    public void render(TabletAppClientContext ctx, TabletAppClientState raw) {
        State state = state(raw);
        this.configure(ctx, state);
        TabletLayout.Bounds bounds = this.bounds(ctx);
        // Maps screen to canvas units, e.g. surface left 40, scaleX 2 and mouseX 100 give (100 -
        // 40) / 2 = 30.
        double mouseX = (ctx.mouseX() - bounds.left()) / bounds.scaleX();
        double mouseY = (ctx.mouseY() - bounds.top()) / bounds.scaleY();
        GuiGraphics graphics = ctx.graphics();
        List<Component> tooltip = null;
        // Pushed before the try so the finally pop always balances it, even if drawing throws.
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(bounds.left(), bounds.top(), 0.0F);
            graphics.pose().scale((float)bounds.scaleX(), (float)bounds.scaleY(), 1.0F);
            this.region(0, 0, 320, 180).draw(graphics, 0, 0);
            // Stretches a 76x62 texture region vertically into a 76x129 panel.
            this.region(12, 103, 76, 62).draw(graphics, 12, 37, 76, 129);
            this.text(ctx, ctx.app().title().getString(), 14, 18, 72, 12, 0.9F, true, TEXT);
            if (ctx.data().getBoolean("Available")) {
                GuiBlockPreview.render(graphics, state.block, 18, 42, 64);
                this.text(ctx, ctx.data().getString("Name"), 15, 111, 71, 22, 0.8F, true, TEXT);
            } else {
                // Large "?" placeholder at scale 4 when no block is available.
                this.text(ctx, "?", 22, 52, 56, 48, 4.0F, true, MUTED);
                this.text(ctx, LocalizedText.get("gadgetsngizmos.text.no_block_selected"), 16, 114, 69, 18, 0.7F, true, MUTED);
            }

            this.button.draw(graphics, INSPECT.left(), INSPECT.top(), INSPECT.width(), INSPECT.height());
            if (INSPECT.contains(mouseX, mouseY)) {
                // Translucent white highlight drawn one unit inside the button bounds.
                graphics.fill(16, 141, 85, 154, 0x22FFFFFF);
            }

            this.text(ctx, LocalizedText.get("gadgetsngizmos.text.inspect"), 17, 141, 67, 13, 0.8F, true, TEXT);
            this.text(ctx, ctx.ui().placed()
                    ? LocalizedText.get("gadgetsngizmos.text.attached_block")
                    : LocalizedText.get("gadgetsngizmos.text.select_a_world_block"), 14, 158, 73, 7, 0.55F, true, MUTED);
            if (!ctx.data().getBoolean("Available")) {
                this.text(ctx, LocalizedText.get("gadgetsngizmos.text.block_information"), 102, 41, 203, 14, 1.0F, false, TEXT);
                this.wrapped(ctx, ctx.ui().placed()
                        ? LocalizedText.get("gadgetsngizmos.text.attach_the_tablet_to_a_loaded_block_then_press_inspect")
                        : LocalizedText.get("gadgetsngizmos.text.press_inspect_then_use_the_tablet_on_a_block_to_see_its_information"), 103, 66, 195, 0.85F, MUTED);
            } else {
                this.text(ctx, ctx.data().getString("Name"), 102, 40, 202, 13, 1.0F, false, TEXT);
                this.text(ctx, ctx.data().getString("Block"), 103, 54, 201, 10, 0.7F, false, MUTED);
                // Header hover area; a hovered row further down reassigns tooltip, so the last
                // match wins.
                if (mouseX >= 102.0D && mouseX < 306.0D && mouseY >= 40.0D && mouseY < 65.0D) {
                    tooltip = List.of(Component.literal(ctx.data().getString("Name")), Component.literal(ctx.data().getString("Block")));
                }

                TabletLayout.Rect content = content(ctx);
                // Clips row drawing to the content rect; try-with-resources removes the scissor
                // even on exceptions.
                try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, content.left(), content.top(), content.left() + content.width(), content.top() + content.height())) {
                    // Rows start above the top by the scroll offset, e.g. top 70 and offset 20 put
                    // the first row at 50.
                    int y = content.top() - state.scroll.offset();

                    for (Row row : state.rows) {
                        // Draws only rows that overlap the visible band; y still advances for
                        // skipped rows so later rows keep their positions.
                        if (y + row.height() > content.top() && y < content.top() + content.height()) {
                            this.text(ctx, row.name(), 103, y + 1, 78, 9, 0.7F, false, MUTED);
                            int lineY = y + 1;

                            for (FormattedCharSequence line : row.lines()) {
                                graphics.pose().pushPose();
                                // Value lines sit at x 185 at 0.75 scale and step 7 units each,
                                // matching the height formula in row().
                                graphics.pose().translate(185.0F, lineY, 0.0F);
                                graphics.pose().scale(0.75F, 0.75F, 1.0F);
                                graphics.drawString(ctx.font(), line, 0, 0, TEXT, false);
                                graphics.pose().popPose();
                                lineY += 7;
                            }

                            // One-unit separator two units above the row's bottom edge.
                            graphics.fill(103, y + row.height() - 2, 303, y + row.height() - 1, 0xFF383838);
                            // Requires the mouse inside content so rows clipped out of view get no
                            // tooltip.
                            if (content.contains(mouseX, mouseY) && mouseY >= y && mouseY < y + row.height()) {
                                tooltip = List.of(Component.literal(row.name()), Component.literal(row.value()));
                            }
                        }

                        y += row.height();
                    }
                }

                // The bar appears only when rows overflow the content area.
                if (state.scroll.maximumOffset() > 0) {
                    state.bar.render(graphics);
                }

                if (ctx.data().getBoolean("Controllable")) {
                    // Shows the locally dragged value until the next data change resets
                    // pendingSignal to -1.
                    int val = state.pendingSignal < 0 ? ctx.data().getInt("Signal") : state.pendingSignal;
                    this.text(ctx, LocalizedText.get("gadgetsngizmos.text.redstone_signal") + val + " / 15", 104, 139, 198, 10, 0.75F, false, TEXT);
                    this.track.draw(graphics, SIGNAL.left(), SIGNAL.top(), SIGNAL.width(), SIGNAL.height());
                    GuiNineSlice.Area face = this.track.centerBounds(SIGNAL.left(), SIGNAL.top(), SIGNAL.width(), SIGNAL.height());
                    // Integer fill width, e.g. a 190-wide face at val 8 gives 190 * 8 / 15 = 101.
                    int filled = face.width() * val / 15;
                    if (filled > 0) {
                        // OR-ing the alpha byte makes the accent color fully opaque.
                        graphics.fill(face.x(), face.y(), face.x() + filled, face.y() + face.height(), ctx.app().accentColor() | 0xFF000000);
                    }

                    // val 0 puts the thumb at x 104 and val 15 at 104 + 194 = 298, so its 4-wide
                    // body ends at the track's right edge 302.
                    int thumbX = 104 + Math.round((SIGNAL.width() - 4) * (float)val / 15.0F);
                    graphics.fill(thumbX, 151, thumbX + 4, 161, TEXT);
                }
            }

            // Checked outside the Available branch, so errors appear in both layouts.
            if (ctx.data().contains("Error")) {
                this.text(ctx, LocalizedText.read(ctx.data(), "Error").getString(), 102, 165, 204, 7, 0.6F, false, 0xFFF28B8B);
            }
        } finally {
            graphics.pose().popPose();
        }

        if (tooltip != null) {
            graphics.renderComponentTooltip(ctx.font(), tooltip, ctx.mouseX(), ctx.mouseY());
        }
    }

    /**
     * Accepts left clicks always and right clicks only when the UI is projected. Hit tests run in
     * order Inspect, slider, scrollbar; a right click on the slider sets one value but leaves
     * signalHeld false, so it cannot drag.
     */
    @Override
    public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int btn) {
        if (btn != 0 && (btn != 1 || !ctx.ui().projected())) {
            return false;
        } else {
            State state = state(raw);
            this.configure(ctx, state);
            TabletLayout.Bounds bounds = this.bounds(ctx);
            double x = (mouseX - bounds.left()) / bounds.scaleX();
            double y = (mouseY - bounds.top()) / bounds.scaleY();
            if (INSPECT.contains(x, y)) {
                this.inspect(ctx);
                return true;
            } else if (ctx.data().getBoolean("Controllable") && SIGNAL.contains(x, y)) {
                state.signalHeld = btn == 0;
                this.updateSignal(ctx, state, x);
                return true;
            } else if (state.bar.mouseClicked(x, y, 0)) {
                state.scroll.scrollToFraction(state.bar.fraction());
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, double scrollX, double scrollY) {
        State state = state(raw);
        this.configure(ctx, state);
        // Projects the content rect into screen space and tests raw mouse coordinates; each scroll
        // notch moves 16 units, and upward scroll (positive scrollY) gives a negative delta.
        if (scrollY != 0.0D && CANVAS.project(this.bounds(ctx), content(ctx)).contains(mouseX, mouseY) && state.scroll.maximumOffset() != 0) {
            state.scroll.scrollBy((int)Math.round(-scrollY * 16.0D));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int btn, double deltaX, double deltaY) {
        // Skips configure and relies on the layout from the last render or click.
        State state = state(raw);
        TabletLayout.Bounds bounds = this.bounds(ctx);
        if (state.signalHeld && btn == 0) {
            this.updateSignal(ctx, state, (mouseX - bounds.left()) / bounds.scaleX());
            return true;
        } else if (!state.bar.mouseDragged((mouseY - bounds.top()) / bounds.scaleY(), btn)) {
            return false;
        } else {
            state.scroll.scrollToFraction(state.bar.fraction());
            return true;
        }
    }

    @Override
    public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int btn) {
        State state = state(raw);
        // Release clears signalHeld for any button; bar.mouseReleased() is evaluated first, so the
        // scrollbar always sees the release.
        boolean held = state.signalHeld;
        state.signalHeld = false;
        return state.bar.mouseReleased() || held;
    }

    private void updateSignal(TabletAppClientContext ctx, State state, double x) {
        // Maps x over the 194-unit travel and rounds to 0..15, e.g. x 201 gives 97 / 194 = 0.5,
        // 7.5, rounded to 8; x past 298 clamps to 15.
        int val = (int)Math.round(Math.clamp((x - SIGNAL.left()) / (double)(SIGNAL.width() - 4), 0.0D, 1.0D) * 15.0D);
        // Sends only on change, so a drag within one step does not repeat the same action.
        if (val != state.pendingSignal) {
            state.pendingSignal = val;
            this.signal(ctx, val);
        }
    }

    private static TabletLayout.Rect content(TabletAppClientContext ctx) {
        // The shorter 64-high area (ending at 134) leaves room for the slider label at 139;
        // otherwise rows extend to 163.
        return new TabletLayout.Rect(102, 70, 202, ctx.data().getBoolean("Controllable") ? 64 : 93);
    }

    private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
        return CANVAS.stretch(ctx.surface().left(), ctx.surface().top(), ctx.surface().width(), ctx.surface().height());
    }

    private GuiTextureRegion region(int u, int v, int width, int height) {
        // Regions are cut from a 320x300 texture sheet.
        return new GuiTextureRegion(this.texture, 320, 300, u, v, width, height);
    }

    /**
     * Throws if the screen hands over state created by another app's renderer.
     */
    private static State state(TabletAppClientState raw) {
        if (raw instanceof State state) {
            return state;
        } else {
            throw new IllegalArgumentException(LocalizedText.get("gadgetsngizmos.text.inspector_received_another_application_s_state"));
        }
    }

    private void configure(TabletAppClientContext ctx, State state) {
        CompoundTag data = ctx.data();
        // Rebuilds only when the data compound differs from the last snapshot; otherwise only the
        // sizing at the end runs.
        if (state.snapshot == null || !state.snapshot.equals(data)) {
            // Identity key of the inspected block; scroll, scrollbar and drag reset only when it
            // changes, so refreshed data for the same block keeps the scroll position.
            String target = data.getString("Block") + ':' + data.getLong("Pos") + ':' + data.getString("Dimension") + ':' + data.get("SubLevelId");
            if (!target.equals(state.target)) {
                state.scroll.scrollToFraction(0.0D);
                state.bar.reset();
                state.signalHeld = false;
            }

            state.target = target;
            state.snapshot = data;
            // Any data change discards the local slider value so the server's Signal is shown.
            state.pendingSignal = -1;
            ResourceLocation id = ResourceLocation.tryParse(data.getString("Block"));
            // Prefers a full State compound, then the default state of the Block id,
            // then air when the id cannot be parsed.
            state.block = data.contains("State", Tag.TAG_COMPOUND) ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), data.getCompound("State")) : (id == null ? Blocks.AIR.defaultBlockState() : BuiltInRegistries.BLOCK.get(id).defaultBlockState());
            List<Row> rows = new ArrayList<>();
            if (data.getBoolean("Available")) {
                BlockPos pos = BlockPos.of(data.getLong("Pos"));
                row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.position"), pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                if (data.contains("Dimension")) {
                    row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.dimension"), data.getString("Dimension"));
                }

                if (data.hasUUID("SubLevelId")) {
                    row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.sub_level"), data.getUUID("SubLevelId").toString());
                }

                row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.hardness"), Float.toString(data.getFloat("Hardness")));
                row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.block_entity"), data.getBoolean("BlockEntity") ? LocalizedText.get("gadgetsngizmos.text.yes") : LocalizedText.get("gadgetsngizmos.text.no"));
                row(ctx, rows, LocalizedText.get("gadgetsngizmos.text.direct_control"), data.getBoolean("Controllable") ? LocalizedText.get("gadgetsngizmos.text.available") : LocalizedText.get("gadgetsngizmos.text.unavailable"));
                // Each entry is a compound whose Name and Value become an extra row after the
                // fixed rows.
                ListTag properties = data.getList("Properties", Tag.TAG_COMPOUND);

                for (int i = 0; i < properties.size(); i++) {
                    CompoundTag property = properties.getCompound(i);
                    row(ctx, rows, property.getString("Name"), property.getString("Value"));
                }
            }

            // Stored as an immutable copy so render iterates a stable list.
            state.rows = List.copyOf(rows);
        }

        TabletLayout.Rect content = content(ctx);
        // Total row height drives both the scroll range and the thumb length.
        int height = state.rows.stream().mapToInt(Row::height).sum();
        state.scroll.configure(1, Math.max(1, height), content.height());
        // Thumb length is content² / total, at least 8, e.g. content 93 and rows 186 give 93 * 93
        // / 186 = 46.
        state.bar.configure(308, content.top(), 2, content.height(), state.scroll.maximumOffset(), state.scroll.offset(), Math.max(8, content.height() * content.height() / Math.max(1, height)));
    }

    private static void row(TabletAppClientContext ctx, List<Row> rows, String name, String value) {
        // Empty values show an em dash; wrapping at 156 font units gives 117 canvas units once
        // drawn at 0.75 scale.
        List<FormattedCharSequence> lines = ctx.font().split(Component.literal(value.isEmpty() ? "\u2014" : value), 156);
        // At least 14 high; one line gives max(14, 12) = 14 and three lines give 26.
        rows.add(new Row(name, value, lines, Math.max(14, lines.size() * 7 + 5)));
    }

    private static void text(TabletAppClientContext ctx, String val, int x, int y, int width, int height, float scale, boolean centered, int color) {
        GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(val), x, y, width, height, scale, color, centered);
    }

    /**
     * Dividing width by scale keeps the wrap limit at width canvas units, e.g. 195 / 0.85 rounds
     * to 229 font units.
     */
    private static void wrapped(TabletAppClientContext ctx, String val, int x, int y, int width, float scale, int color) {
        ctx.graphics().pose().pushPose();

        try {
            ctx.graphics().pose().translate((float)x, (float)y, 0.0F);
            ctx.graphics().pose().scale(scale, scale, 1.0F);
            ctx.graphics().drawWordWrap(ctx.font(), Component.literal(val), 0, 0, Math.round((float)width / scale), color);
        } finally {
            ctx.graphics().pose().popPose();
        }
    }
}
