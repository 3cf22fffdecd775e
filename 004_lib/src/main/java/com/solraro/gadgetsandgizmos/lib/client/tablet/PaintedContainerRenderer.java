/*
 * Draws container apps on the tablet as painted screens: a full background texture picked per tab,
 * a body for the contents, resources or network view, a row of tab buttons, and an error banner.
 * Everything is drawn in a fixed 320x180 canvas that a pose translate and scale stretch onto the
 * real surface. Mouse input is mapped back into that canvas before it reaches the panel buttons
 * and the scrollbars. Each frame, the render pass registers the scroll areas that input handling
 * then reads from the shared State.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiScrollbar;
import com.solraro.gadgetsandgizmos.lib.client.ui.ListScrollState;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletTabDefinition;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/** Painted tablet renderer for container apps. */
public class PaintedContainerRenderer implements TabletAppClientRenderer {
    /**
     * Logical canvas size; every rectangle and coordinate below is in this space, not in screen
     * pixels.
     */
    protected static final TabletLayout CANVAS = new TabletLayout(320, 180);
    /**
     * Full body viewport between the title strip and the tab row; CONTENT.top() + CONTENT.height()
     * (153) is the bottom edge that row loops stop at.
     */
    protected static final TabletLayout.Rect CONTENT = new TabletLayout.Rect(8, 20, 304, 133);
    /**
     * LEFT and RIGHT split the body into two side-by-side viewports for the network view, with a 7
     * px gap between them.
     */
    protected static final TabletLayout.Rect LEFT = new TabletLayout.Rect(8, 20, 147, 133);
    protected static final TabletLayout.Rect RIGHT = new TabletLayout.Rect(162, 20, 149, 133);
    /**
     * ARGB colours with full alpha, passed straight to the fitted text and fill calls.
     */
    protected static final int TEXT = 0xFFECECEC;
    protected static final int MUTED = 0xFFA4A4A4;
    protected static final int GOLD = 0xFFE3BA63;
    protected static final int RED = 0xFFF26C6C;

    /**
     * One background texture per tab id; contents also serves as the sprite sheet that the
     * buttons, rows and gauges are cut from.
     */
    public record Skin(ResourceLocation contents, ResourceLocation storage, ResourceLocation network) {}

    /**
     * Per-screen UI state that outlives single frames, keyed by scroll-area name so each tab keeps
     * its own scroll position.
     */
    public static class State implements TabletAppClientState {
        private final TabletAppPanel panel = new TabletAppPanel();
        private final Map<String, ListScrollState> scrolls = new HashMap<>();
        private final Map<String, GuiScrollbar> bars = new HashMap<>();
        /**
         * Rebuilt on every render; insertion order decides which scrollbar gets first pick of a
         * click or drag.
         */
        private final Map<String, ScrollArea> areas = new LinkedHashMap<>();
        public TabletAppPanel panel() { return panel; }
        /**
         * Creates a scroll state lazily, so any key is valid and starts at the top.
         */
        public ListScrollState scroll(String key) { return scrolls.computeIfAbsent(key, ignored -> new ListScrollState()); }
        /**
         * Builds the "itemsRow|resourcesRow" page request sent with the network refresh action,
         * from the first visible row of each network list.
         */
        public String networkPage() { return scroll("network_items").firstVisibleIndex() + "|" + scroll("network_resources").firstVisibleIndex(); }
    }

    /**
     * A scrollable region registered during render: its bounds for wheel hit-testing, the pixel
     * step per wheel notch, and an optional callback given the new first visible index.
     */
    private record ScrollArea(TabletLayout.Rect bounds, int step, IntConsumer changed) {}
    protected final Skin skin;
    private final PaintedItemCard cargoCard;
    private final GuiTextureRegion itemRow;
    private final GuiNineSlice shortButton;
    private final GuiNineSlice longButton;
    private final GuiNineSlice wideGauge;
    private final GuiNineSlice narrowGauge;

    public PaintedContainerRenderer(Skin skin) {
        this.skin = Objects.requireNonNull(skin);
        this.cargoCard = new PaintedItemCard(skin.contents());
        // All regions index the 320x400 sprite sheet in skin.contents(); see region().
        this.itemRow = region(skin.contents(), 178, 331, 142, 26);
        // The 1 px (buttons) and 2 px (gauges) nine-slice borders let these sprites stretch to any
        // width without distorting their edges.
        this.shortButton = PaintedGuiStyle.slice(region(skin.contents(), 277, 364, 43, 11), 1, 1, 1, 1);
        this.longButton = PaintedGuiStyle.slice(region(skin.contents(), 193, 375, 78, 11), 1, 1, 1, 1);
        this.wideGauge = PaintedGuiStyle.slice(region(skin.contents(), 18, 303, 302, 26), 2, 2, 2, 2);
        this.narrowGauge = PaintedGuiStyle.slice(region(skin.contents(), 173, 277, 147, 26), 2, 2, 2, 2);
    }

    @Override
    public TabletAppClientState createScreenState() { return new State(); }

    @Override
    public boolean ownsTabletSurface() {
        return true;
    }

    @Override
    public final void render(TabletAppClientContext original, TabletAppClientState rawState) {
        State state = (State) rawState;
        // bounds maps the canvas onto the real surface; ctx is a copy of the context with the
        // mouse already in canvas units, so body code can hit-test against canvas rectangles.
        TabletLayout.Bounds bounds = bounds(original);
        TabletAppClientContext ctx = local(original, bounds);
        original.graphics().pose().pushPose();
        try {
            original.graphics().pose().translate(bounds.left(), bounds.top(), 0f);
            original.graphics().pose().scale((float)bounds.scaleX(), (float)bounds.scaleY(), 1f);
            // The background follows the tab id, with the same ids as the body switch in renderBody.
            ResourceLocation texture = switch (original.tab().id()) { case "resources" -> skin.storage(); case "network" -> skin.network(); default -> skin.contents(); };
            region(texture, 0, 0, 320, 180).draw(original.graphics(), 0, 0);
            state.panel.begin(ctx, false);
            // Clearing before drawing ensures that only scroll areas drawn this frame take wheel,
            // click and drag input.
            state.areas.clear();
            renderBody(ctx, state);
            // Tabs are drawn after the body so their buttons sit on top of any body content that
            // overlaps them.
            renderTabs(ctx, state);
            if (original.data().contains("Error")) {
                // The banner covers the bottom of the body just above the tab row and only appears
                // when the data carries an "Error" entry.
                ctx.graphics().fill(10, 141, 309, 153, 0xF0302828);
                text(ctx, LocalizedText.read(original.data(), "Error").getString(), 12, 142, 295, 10, 0.70f, RED, false);
            }
        } finally { original.graphics().pose().popPose(); }
    }

    /**
     * Overridable dispatch; any unknown tab id falls back to the item contents grid.
     */
    protected void renderBody(TabletAppClientContext ctx, State state) {
        switch (ctx.tab().id()) {
            case "resources" -> renderResources(ctx, state);
            case "network" -> renderNetwork(ctx, state);
            default -> renderContents(ctx, state);
        }
    }

    protected void renderTabs(TabletAppClientContext ctx, State state) {
        List<TabletTabDefinition> tabs = ctx.app().tabs();
        // Tabs are at most 43 px wide and shrink to fit 304 px with 6 px gaps; for example 8 tabs
        // give (304 - 7*6) / 8 = 32 px, while 3 tabs would get 97 and are capped at 43.
        int width = Math.min(43, (304 - Math.max(0, tabs.size() - 1) * 6) / Math.max(1, tabs.size()));
        for (int index = 0; index < tabs.size(); index++) {
            TabletTabDefinition tab = tabs.get(index);
            // The selected tab uses a different sprite; the unselected one is the same 43x11
            // region as shortButton.
            GuiTextureRegion texture = region(skin.contents(), tab.id().equals(ctx.tab().id()) ? 205 : 277,
                    tab.id().equals(ctx.tab().id()) ? 389 : 364, 43, 11);
            state.panel.paintedButton(ctx, texture, 8 + index * (width + 6), 160, width, 11, tab.title().getString(), true, () -> ctx.ui().selectTab(tab.id()));
        }
    }

    protected void renderContents(TabletAppClientContext ctx, State state) {
        ListTag items = ctx.data().getList("Items", Tag.TAG_COMPOUND);
        ListScrollState scroll = state.scroll("contents");
        // The grid has four cards per row, so the row count rounds up (9 items give 3 rows); rows
        // are 67 px apart and the viewport is given one extra pixel.
        scroll.configure((items.size() + 3) / 4, 67, CONTENT.height() + 1);
        try (GuiPoseScissor clip = clip(ctx, CONTENT)) {
            // Starts at the first item of the first visible row and stops once a card's top passes
            // the bottom of CONTENT; the clip trims cards that only partly fit.
            for (int index = scroll.firstVisibleIndex() * 4; index < items.size(); index++) {
                TabletLayout.Rect cell = contentCard(scroll, index);
                int x = cell.left(), y = cell.top();
                if (y >= CONTENT.top() + CONTENT.height()) break;
                CompoundTag row = items.getCompound(index); ItemStack preview = item(row);
                cargoCard.draw(ctx, preview, row.getString("Name"), row.getLong("Count"), x, y);
            }
            if (items.isEmpty()) text(ctx, LocalizedText.get("gadgetsngizmos.text.no_item_cargo_view_resources_for_fluids_or_fe"), 13, 55, 292, 25, 0.80f, MUTED, true);
        }
        // Registered after the clip closes, so the scrollbar is drawn unclipped at the viewport's
        // right edge.
        scrollArea(ctx, state, "contents", CONTENT, 24, null);
        // Repeats the card hit-test outside the scissor so the tooltip is not clipped, and stops
        // at the first hovered card; empty stacks get no tooltip.
        if (CONTENT.contains(ctx.mouseX(), ctx.mouseY())) for (int index = scroll.firstVisibleIndex() * 4; index < items.size(); index++) { TabletLayout.Rect cell = contentCard(scroll, index); int y = cell.top(); if (y >= CONTENT.top() + CONTENT.height()) break; if (cell.contains(ctx.mouseX(), ctx.mouseY())) { ItemStack preview = item(items.getCompound(index)); if (!preview.isEmpty()) ctx.graphics().renderTooltip(ctx.font(), preview, ctx.mouseX(), ctx.mouseY()); break; } }
    }

    protected void renderResources(TabletAppClientContext ctx, State state) {
        ListTag fluids = ctx.data().getList("Fluids", Tag.TAG_COMPOUND);
        // Energy, when present, takes row 0 and the fluids follow, so it counts as one extra row.
        int total = fluids.size() + (ctx.data().contains("Energy") ? 1 : 0);
        ListScrollState scroll = state.scroll("resources");
        // Each row is a 26 px resource row plus a 26 px gauge placed 28 px below it, 54 px in all,
        // stepped 58 px apart.
        scroll.configure(total, 58, CONTENT.height());
        try (GuiPoseScissor clip = clip(ctx, CONTENT)) {
            int row = 0;
            if (ctx.data().contains("Energy")) resource(ctx, "FE", ctx.data().getLong("Energy"), ctx.data().getLong("EnergyCapacity"), null, 9, 21 + scroll.rowOffset(row++), 302);
            // Every fluid is drawn without an early break; the scissor alone hides rows outside
            // the viewport.
            for (int index = 0; index < fluids.size(); index++) { CompoundTag fluid = fluids.getCompound(index); resource(ctx, fluid.getString("Name"), fluid.getLong("Amount"), fluid.getLong("Capacity"), fluid(fluid), 9, 21 + scroll.rowOffset(row++), 302); }
            if (total == 0) text(ctx, LocalizedText.get("gadgetsngizmos.text.this_container_stores_items"), 13, 55, 292, 25, 0.80f, MUTED, true);
        }
        scrollArea(ctx, state, "resources", CONTENT, 23, null);
    }

    protected void renderNetwork(TabletAppClientContext ctx, State state) {
        CompoundTag data = ctx.data().getCompound("Inventory");
        // The two lists scroll on their own, under the keys that State.networkPage() reads.
        networkPage(ctx, state, data.getCompound("Items"), "network_items", LEFT, true);
        networkPage(ctx, state, data.getCompound("Resources"), "network_resources", RIGHT, false);
    }

    /**
     * Draws one server-paged list: page holds the full "Total", the absolute index "Offset" of its
     * first row, and only the rows sent so far in "Rows".
     */
    private void networkPage(TabletAppClientContext ctx, State state, CompoundTag page, String key, TabletLayout.Rect viewport, boolean items) {
        ListScrollState scroll = state.scroll(key);
        int step = items ? 27 : 43;
        // The scroll range covers the full Total, so the scrollbar spans the whole list even
        // though only one page of rows is present.
        scroll.configure(page.getInt("Total"), step, viewport.height());
        ListTag rows = page.getList("Rows", Tag.TAG_COMPOUND); int first = page.getInt("Offset");
        try (GuiPoseScissor clip = clip(ctx, viewport)) {
            // Draws only rows that are both loaded and visible; rows are positioned by their
            // absolute index, so a page that does not cover the view yet leaves a gap until the
            // refresh answer arrives.
            for (int index = Math.max(first, scroll.firstVisibleIndex()); index < first + rows.size(); index++) {
                int y = viewport.top() + 1 + scroll.rowOffset(index); if (y >= viewport.top() + viewport.height()) break; CompoundTag row = rows.getCompound(index - first);
                // An unparsable id gives an empty stack, which icon() skips, so the row shows text
                // only.
                if (items) { row(ctx, viewport.left() + 3, y, 142, 26); ResourceLocation id = ResourceLocation.tryParse(row.getString("Id")); ItemStack icon = id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id)); icon(ctx, icon, viewport.left() + 11, y + 5, 16); text(ctx, "X" + row.getLong("Amount") + " " + row.getString("Name"), viewport.left() + 42, y + 3, viewport.width() - 50, 19, 0.70f, TEXT, false); }
                else { boolean energy = "energy".equals(row.getString("Type")); text(ctx, row.getString("Name") + ": " + row.getLong("Amount") + " / " + row.getLong("Capacity") + (energy ? " FE" : " mB"), viewport.left() + 3, y + 1, viewport.width() - 8, 11, 0.60f, energy ? RED : TEXT, false); gauge(ctx, energy ? null : fluid(row), row.getLong("Amount"), row.getLong("Capacity"), viewport.left() + 1, y + 14, 147, 26, energy ? RED : GOLD); }
            }
            if (page.getInt("Total") == 0) text(ctx, items ? LocalizedText.get("gadgetsngizmos.text.no_network_items") : LocalizedText.get("gadgetsngizmos.text.no_network_fluids_or_fe"), viewport.left() + 3, 44, viewport.width() - 6, 20, 0.75f, MUTED, true);
        }
        // Any scroll of either list asks the server for the page matching both current positions.
        scrollArea(ctx, state, key, viewport, step, ignored -> ctx.actions().send("refresh", state.networkPage()));
    }

    /**
     * Draws the 26 px row sprite stretched horizontally to any width.
     */
    protected final void row(TabletAppClientContext ctx, int x, int y, int width, int height) { itemRow.drawHorizontallyTiled(ctx.graphics(), x, y, width, height, 30, 2); }
    /**
     * Buttons in the tab row (y 160) always draw; body buttons that reach outside CONTENT
     * vertically are skipped, so the panel never receives a button that has scrolled out of view.
     * Widths over 43 use the long sprite.
     */
    protected final void button(TabletAppClientContext ctx, State state, int x, int y, int width, String label, boolean active, Runnable handler) { if (y != 160 && (y < CONTENT.top() || y + 11 > CONTENT.top() + CONTENT.height())) return; state.panel.paintedButton(ctx, width > 43 ? longButton : shortButton, x, y, width, 11, label, active, handler); }
    /**
     * A null fluid means energy: it then shows energyIcon and FE in red, otherwise a full 16x16
     * fluid swatch and mB. The gauge goes 28 px below the row.
     */
    protected final void resource(TabletAppClientContext ctx, String name, long amount, long capacity, FluidStack fluid, int x, int y, int width) { row(ctx, x, y, Math.min(142, width), 26); if (fluid == null) icon(ctx, energyIcon(ctx), x + 7, y + 5, 16); else TabletResourceGauge.fluidFill(ctx.graphics(), fluid, 1L, 1L, x + 7, y + 5, 16, 16); text(ctx, name + " " + amount + " / " + capacity + (fluid == null ? " FE" : " mB"), x + 33, y + 3, Math.min(102, width - 38), 20, 0.65f, fluid == null ? RED : TEXT, false); gauge(ctx, fluid, amount, capacity, x, y + 28, width, 26, fluid == null ? RED : GOLD); }
    /**
     * Overridable so subclasses can show a different energy icon.
     */
    protected ItemStack energyIcon(TabletAppClientContext ctx) { return new ItemStack(Items.REDSTONE); }
    /**
     * The fill width is the share of the inner width (width - 4), at least 1 px whenever there is
     * some amount and at most the whole inner width; for example width 302, 500 of 1000 gives 149
     * px, and zero capacity gives no fill. Non-fluid fills also get translucent 5 px stripes every
     * 12 px, shifted one pixel per scanline to slant them and clipped to the filled part.
     */
    protected final void gauge(TabletAppClientContext ctx, FluidStack fluid, double amount, double capacity, int x, int y, int width, int height, int color) { gaugeBackground(ctx, x, y, width, height); int filled = capacity > 0d && amount > 0d ? (int)Math.min(width - 4, Math.max(1L, Math.round(amount / capacity * (width - 4)))) : 0; if (filled <= 0) return; if (fluid != null && !fluid.isEmpty()) { TabletResourceGauge.fluidFill(ctx.graphics(), fluid, 1L, 1L, x + 2, y + 2, filled, height - 4); return; } ctx.graphics().fill(x + 2, y + 2, x + 2 + filled, y + height - 2, color); try (GuiPoseScissor clip = GuiPoseScissor.push(ctx.graphics(), x + 2, y + 2, x + 2 + filled, y + height - 2)) { for (int dy = 0; dy < height - 4; dy++) for (int dx = -height; dx < filled + height; dx += 12) ctx.graphics().fill(x + 2 + dx + height - dy, y + 2 + dy, x + 2 + dx + height - dy + 5, y + 3 + dy, 0x66ffffff); } }
    /**
     * Gauges up to 147 px wide use the narrow sprite and wider ones the wide sprite, so the
     * nine-slice is never stretched from the smaller source.
     */
    protected final void gaugeBackground(TabletAppClientContext ctx, int x, int y, int width, int height) { (width <= 147 ? narrowGauge : wideGauge).draw(ctx.graphics(), x, y, width, height); }
    /**
     * Column is index % 4 at 74 px pitch from x 13; row is index / 4 shifted by the scroll, so
     * index 5 lands at x 87 in the second row.
     */
    private static TabletLayout.Rect contentCard(ListScrollState scroll, int index) { return new TabletLayout.Rect(13 + (index % 4) * 74, 20 + scroll.rowOffset(index / 4), 72, 66); }

    /**
     * Registers the area for this frame's input and lazily creates its scrollbar. The thumb length
     * is the visible share of the track, at least 8 px: a 133 px view with 133 px of overflow
     * gives 133*133/266 = 66, and no overflow gives the full height. Returns the current pixel
     * offset.
     */
    protected final int scrollArea(TabletAppClientContext ctx, State state, String key, TabletLayout.Rect bounds, int step, IntConsumer changed) { ListScrollState scroll = state.scroll(key); state.areas.put(key, new ScrollArea(bounds, step, changed)); GuiScrollbar bar = state.bars.computeIfAbsent(key, ignored -> new GuiScrollbar(0x66333333, 0xff888888)); int thumb = Math.max(8, bounds.height() * bounds.height() / Math.max(1, bounds.height() + scroll.maximumOffset())); bar.configure(bounds.left() + bounds.width() - 2, bounds.top(), 1, bounds.height(), scroll.maximumOffset(), scroll.offset(), thumb); bar.render(ctx.graphics()); return scroll.offset(); }
    /**
     * Scissors to the rectangle in canvas units; use it in try-with-resources so it is always
     * popped.
     */
    protected static GuiPoseScissor clip(TabletAppClientContext ctx, TabletLayout.Rect rect) { return GuiPoseScissor.push(ctx.graphics(), rect.left(), rect.top(), rect.left() + rect.width(), rect.top() + rect.height()); }
    /**
     * Every sprite sheet is assumed to be 320x400.
     */
    protected static GuiTextureRegion region(ResourceLocation texture, int x, int y, int width, int height) { return new GuiTextureRegion(texture, 320, 400, x, y, width, height); }
    protected static void text(TabletAppClientContext ctx, String value, int x, int y, int width, int height, float scale, int color, boolean centered) { GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(value), x, y, width, height, scale, color, centered); }
    /**
     * Stacks can only be parsed once a client level exists; before that, rows yield empty stacks.
     */
    protected static ItemStack item(CompoundTag row) { ClientLevel level = Minecraft.getInstance().level; return level == null ? ItemStack.EMPTY : ItemStack.parseOptional(level.registryAccess(), row.getCompound("Item")); }
    /**
     * Unparsable or unregistered ids give an empty stack; the amount of 1 only feeds fluid
     * textures and colours.
     */
    protected static FluidStack fluid(CompoundTag row) { ResourceLocation id = ResourceLocation.tryParse(row.getString("Id")); Fluid fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.getOptional(id).orElse(Fluids.EMPTY); return fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, 1); }
    /**
     * Scales the 16 px item render to the requested size around the given top-left corner, inside
     * its own pose push.
     */
    protected static void icon(TabletAppClientContext ctx, ItemStack stack, int x, int y, int size) { if (stack.isEmpty()) return; ctx.graphics().pose().pushPose(); try { ctx.graphics().pose().translate(x, y, 0f); ctx.graphics().pose().scale(size / 16f, size / 16f, 1f); ctx.graphics().renderItem(stack, 0, 0); } finally { ctx.graphics().pose().popPose(); } }

    /**
     * Only the network tab sends a page request; other tabs refresh with an empty argument.
     */
    @Override public void refresh(TabletAppClientContext ctx, TabletAppClientState state) { ctx.actions().send("refresh", "network".equals(ctx.tab().id()) ? ((State)state).networkPage() : ""); }
    /**
     * The click is mapped into canvas units, then the panel buttons get first pick. Only the left
     * button, or the right button when the UI is projected, can grab a scrollbar; other buttons go
     * straight to bodyClicked. Each registered area has a bar because scrollArea fills both maps
     * together.
     */
    @Override public boolean mouseClicked(TabletAppClientContext original, TabletAppClientState rawState, double mouseX, double mouseY, int button) { State state = (State)rawState; TabletLayout.Bounds bounds = bounds(original); double x = (mouseX - bounds.left()) / bounds.scaleX(), y = (mouseY - bounds.top()) / bounds.scaleY(); if (state.panel.click(x, y, button)) return true; if (button != 0 && (button != 1 || !original.ui().projected())) return bodyClicked(local(original, bounds), state, x, y, button); for (var entry : state.areas.entrySet()) { GuiScrollbar bar = state.bars.get(entry.getKey()); if (bar.mouseClicked(x, y, 0)) { state.scroll(entry.getKey()).scrollToFraction(bar.fraction()); changed(state, entry.getKey(), entry.getValue()); return true; } } return bodyClicked(local(original, bounds), state, x, y, button); }
    /**
     * Hook for subclasses; coordinates are already in canvas units.
     */
    protected boolean bodyClicked(TabletAppClientContext ctx, State state, double x, double y, int button) { return false; }
    /**
     * The subclass hook gets first pick; otherwise the first registered area under the cursor
     * scrolls by one step per notch, negated so scrolling up moves toward the top (step 24,
     * vertical 1 gives -24 px).
     */
    @Override public boolean mouseScrolled(TabletAppClientContext original, TabletAppClientState rawState, double mouseX, double mouseY, double horizontal, double vertical) { State state = (State)rawState; TabletLayout.Bounds bounds = bounds(original); double x = (mouseX - bounds.left()) / bounds.scaleX(), y = (mouseY - bounds.top()) / bounds.scaleY(); if (scrollBody(local(original, bounds), state, x, y, vertical)) return true; for (var entry : state.areas.entrySet()) if (entry.getValue().bounds().contains(x,y)) { state.scroll(entry.getKey()).scrollBy((int)Math.round(-vertical * entry.getValue().step())); changed(state, entry.getKey(), entry.getValue()); return true; } return false; }
    protected boolean scrollBody(TabletAppClientContext ctx, State state, double x, double y, double vertical) { return false; }
    /**
     * Only the vertical position matters for a bar drag; a projected right-button drag counts as
     * the left button, matching mouseClicked.
     */
    @Override public boolean mouseDragged(TabletAppClientContext original, TabletAppClientState rawState, double mouseX, double mouseY, int button, double dragX, double dragY) { State state = (State)rawState; for (var entry : state.areas.entrySet()) { GuiScrollbar bar = state.bars.get(entry.getKey()); if (bar.mouseDragged((mouseY - bounds(original).top()) / bounds(original).scaleY(), button == 1 && original.ui().projected() ? 0 : button)) { state.scroll(entry.getKey()).scrollToFraction(bar.fraction()); changed(state, entry.getKey(), entry.getValue()); return true; } } return false; }
    /**
     * The non-short-circuit |= makes sure every bar gets released, not just the first one that
     * reports a drag.
     */
    @Override public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState rawState, double mouseX, double mouseY, int button) { boolean handled = false; for (GuiScrollbar bar : ((State)rawState).bars.values()) handled |= bar.mouseReleased(); return handled; }
    /**
     * Keys and typed characters go only to the panel, for its buttons and fields.
     */
    @Override public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState state, int key, int scan, int modifiers) { return ((State)state).panel.keyPressed(key, modifiers); }
    @Override public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState state, char character, int modifiers) { return ((State)state).panel.charTyped(character); }
    /**
     * Areas without a callback, such as contents and resources, only change the local scroll.
     */
    private static void changed(State state, String key, ScrollArea area) { if (area.changed() != null) area.changed().accept(state.scroll(key).firstVisibleIndex()); }
    /**
     * Maps the canvas onto the current surface; render and the mouse handlers call it again each
     * time, so a resize takes effect at once.
     */
    private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) { return CANVAS.stretch(ctx.surface().left(), ctx.surface().top(), ctx.surface().width(), ctx.surface().height()); }
    /** Copies the context into the 320x180 canvas space, with the mouse mapped into it. */
    private static TabletAppClientContext local(TabletAppClientContext ctx, TabletLayout.Bounds bounds) { return new TabletAppClientContext(ctx.app(), ctx.tab(), ctx.data(), ctx.graphics(), ctx.font(), 0, 0, 320, 180, new TabletAppClientSurface(0, 0, 320, 180), (int)((ctx.mouseX() - bounds.left()) / bounds.scaleX()), (int)((ctx.mouseY() - bounds.top()) / bounds.scaleY()), ctx.actions(), ctx.refresh(), ctx.ui()); }
}
