/*
 * Client side of a round trip that edits which options an item-backed selection holds. open sends
 * a Begin packet with the item's slot and a fresh random token, and keeps the token and id in
 * static fields. The server's Opened reply reaches receive through the handler installed in
 * register, and it opens the screen only when both the token and the id match the pending request.
 * The screen shows the definition's options as a checklist in a PaintedListModal and toggles ids
 * in a local ordered set. On close it sends one Save packet carrying the token and that set.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.item.ItemSelectionConfig;
import com.solraro.gadgetsandgizmos.lib.network.ItemSelectionPackets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of item-backed multi-selections. The screen opens only in answer to a request carrying a
 * matching token, and on close sends the toggled selection back to the server.
 */
public final class ItemSelectionConfigScreen extends Screen {
    private static final Map<ResourceLocation, Appearance> APPEARANCES = new ConcurrentHashMap<>();
    /**
     * At the standard 20 ticks per second this is five seconds.
     */
    private static final int OPEN_TIMEOUT_TICKS = 100;
    /**
     * Cleared only by a matching reply; if no reply arrives, new requests are blocked until the
     * timeout has passed.
     */
    private static UUID pending;
    private static ResourceLocation pendingId;
    private static int requestedAt;

    /** Registers the artwork for a selection id; ids without artwork cannot be opened. */
    public static void register(ResourceLocation id, Appearance appearance) {
        // putIfAbsent makes a duplicate registration an error and keeps the first appearance; the
        // packet handler is installed again on every registration.
        if (APPEARANCES.putIfAbsent(id, appearance) != null) {
            throw new IllegalStateException("Item selection artwork already registered: " + id);
        }
        ItemSelectionPackets.clientHandler(ItemSelectionConfigScreen::receive);
    }

    /** Opens through one bounded, token-matched request; repeated clicks do not spam the network. */
    public static void open(ResourceLocation id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null
                || !APPEARANCES.containsKey(id)) return;
        // Blocks a new request while one is pending and younger than the timeout. A negative age
        // counts as expired. For example, a request at tick 40 blocks at tick 120 (age 80) but not
        // at tick 140; the new token then replaces the old one, so a late reply to the old request
        // is ignored.
        if (pending != null && mc.player.tickCount - requestedAt >= 0
                && mc.player.tickCount - requestedAt < OPEN_TIMEOUT_TICKS) return;
        int slot = ItemSelectionConfig.findSlot(mc.player, id);
        // Nothing is sent when the player holds no matching item.
        if (slot < 0) return;
        pending = UUID.randomUUID();
        pendingId = id;
        requestedAt = mc.player.tickCount;
        PacketDistributor.sendToServer(new ItemSelectionPackets.Begin(id, slot, pending));
    }

    private static void receive(ItemSelectionPackets.Opened opened) {
        Minecraft mc = Minecraft.getInstance();
        // A reply to a stale or different request is dropped and leaves the pending request in
        // place.
        if (!opened.token().equals(pending) || !opened.id().equals(pendingId)) return;
        // The request is cleared before the in-game checks, so a reply that arrives while another
        // screen is shown uses up the request without opening anything, and the next open call can
        // send straight away.
        pending = null;
        pendingId = null;
        Appearance appearance = APPEARANCES.get(opened.id());
        ItemSelectionConfig.Definition definition = ItemSelectionConfig.definition(opened.id());
        // Open only while in game, with no other screen shown and a known appearance and definition.
        if (mc.player == null || mc.level == null || mc.screen != null
                || appearance == null || definition == null) return;
        mc.setScreen(new ItemSelectionConfigScreen(opened, definition, appearance));
    }

    /** Title, footer, list artwork and check box textures of one selection screen. */
    public record Appearance(Component title, Component footer, PaintedListModal.Appearance list,
            GuiTextureRegion checked, GuiTextureRegion unchecked, int labelInset) {
        public Appearance(Component title, Component footer, PaintedListModal.Appearance list,
                GuiTextureRegion checked, GuiTextureRegion unchecked) {
            // Uses a default label inset of 24.
            this(title, footer, list, checked, unchecked, 24);
        }
    }

    private final UUID token;
    private final Appearance appearance;
    private final ItemSelectionConfig.Definition definition;
    private final LinkedHashSet<ResourceLocation> selected;
    private PaintedListModal<ItemSelectionConfig.Option> list;
    private boolean saved;

    private ItemSelectionConfigScreen(ItemSelectionPackets.Opened opened,
            ItemSelectionConfig.Definition definition, Appearance appearance) {
        super(appearance.title());
        this.token = opened.token();
        this.definition = definition;
        this.appearance = appearance;
        // Copied into a mutable ordered set so toggling never touches the packet's list; insertion
        // order is what the Save packet sends.
        this.selected = new LinkedHashSet<>(opened.selected());
    }

    @Override
    protected void init() {
        // Re-init on resize keeps the same list and its state.
        if (list != null) return;
        // The check state is read live from selected, so a toggle shows on the next frame.
        list = new PaintedListModal<>(appearance.list(), ItemSelectionConfig.Option::label,
                option -> List.of())
                .withSelection(option -> selected.contains(option.id()),
                        appearance.checked(), appearance.unchecked(), appearance.labelInset());
        list.setEntries(definition.options());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        list.render(graphics, font, width, height, mouseX, mouseY, title, Component.empty(),
                appearance.footer(), CommonComponents.GUI_DONE);
    }
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        return list.mouseClicked(width, height, x, y, button, option -> {
            // remove returns false when the id was absent, so one click toggles the id; an id
            // added again goes to the end of the order.
            if (!selected.remove(option.id())) selected.add(option.id());
        }, this::onClose);
    }
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return list.mouseDragged(width, height, y, button);
    }
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return list.mouseReleased();
    }
    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        return list.mouseScrolled(width, height, x, y, sy);
    }
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return list.keyPressed(key, this::onClose);
    }
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // The saved flag keeps this to one Save packet even if onClose runs again; nothing is sent
        // without a player and a connection.
        if (!saved && minecraft.player != null && minecraft.getConnection() != null) {
            saved = true;
            PacketDistributor.sendToServer(
                    new ItemSelectionPackets.Save(token, List.copyOf(selected)));
        }
        // Closing always leaves the game with no screen open, not a previous screen.
        minecraft.setScreen(null);
    }
}
