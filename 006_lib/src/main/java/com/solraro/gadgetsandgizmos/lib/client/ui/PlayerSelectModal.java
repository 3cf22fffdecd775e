/*
 * A modal player picker that the host drives by forwarding render, mouse, scroll, key and
 * character events to it. Each renderStyled call re-reads the online players from the client
 * connection, sorts and filters them by the search text, recomputes the layout and clamps the
 * scroll offset. Click and scroll handling use the visible list and bounds stored by the most
 * recent render, so input only lines up with what was last drawn. Selection state lives in an
 * OnlinePlayerSelection seeded with saved identifiers. accept passes its identifiers to the
 * accepted callback and then runs closed, while cancel runs only closed; either one closes the
 * modal once.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.chat.ChatPlayers;
import com.solraro.gadgetsandgizmos.lib.chat.OnlinePlayerSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.Mth;

/**
 * Reusable stateful player selector. It always displays currently online players and preserves saved selections
 * that happen to be offline. Selected players show a checkbox and an accent-coloured outline.
 */
public final class PlayerSelectModal {

    /**
     * Holds the saved identifiers, including players who are not currently online.
     */
    private final OnlinePlayerSelection selection;
    private final Consumer<List<String>> accepted;
    private final Runnable closed;
    private final String emptyLabel;
    /**
     * Starts true and is cleared once by accept or cancel. After that, rendering does nothing and
     * input handlers return false so events pass through.
     */
    private boolean open = true;
    private String search = "";
    private boolean searchFocused;
    /**
     * Index into visible of the first drawn row; kept within 0..visible.size() - rows by render
     * and mouseScrolled.
     */
    private int scroll;
    /**
     * Placeholder until the first render. Hit tests always use the bounds computed by the latest
     * render.
     */
    private Bounds bounds = new Bounds(0, 0, 0, 0);
    /**
     * All online players sorted by name; replaced on every render.
     */
    private List<PlayerInfo> online = List.of();
    /**
     * Subset of online whose names contain the search text; rows, All and scroll limits are based
     * on this list.
     */
    private List<PlayerInfo> visible = List.of();

    public PlayerSelectModal(Collection<String> identifiers, String emptyLabel,
            Consumer<List<String>> accepted, Runnable closed) {
        this.selection = new OnlinePlayerSelection(identifiers);
        // Null label and callbacks are replaced with defaults, so later code calls them without
        // null checks.
        this.emptyLabel = emptyLabel == null ? "No players selected" : emptyLabel;
        this.accepted = accepted == null ? ignored -> {} : accepted;
        this.closed = closed == null ? () -> {} : closed;
    }

    public boolean isOpen() {
        return open;
    }

    /** Lists selected players by name when they are online, otherwise by their stored identifier. */
    public static String selectionLabel(Collection<String> identifiers, String emptyLabel) {
        // Null or empty input returns emptyLabel without touching the client.
        if (identifiers == null || identifiers.isEmpty()) return emptyLabel;
        // With no connection, every identifier is shown as stored.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        List<String> names = new ArrayList<>();
        for (String identifier : identifiers) {
            PlayerInfo info = null;
            if (connection != null) {
                try {
                    info = connection.getPlayerInfo(UUID.fromString(identifier));
                } catch (IllegalArgumentException ignored) {
                    // Identifiers that are not UUIDs are shown as-is.
                }
            }
            names.add(info == null ? identifier : info.getProfile().getName());
        }
        return ChatPlayers.format(names);
    }

    /** Compatibility adapter that derives the appearance from a colour-picker chrome. Prefer renderStyled. */
    @Deprecated
    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
            ColorPickerModal.Chrome chrome, int mouseX, int mouseY) {
        // A null chrome makes fromChrome fall back to the default chrome.
        renderStyled(graphics, font, screenWidth, screenHeight, Appearance.fromChrome(chrome), mouseX, mouseY);
    }

    public void renderStyled(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
            Appearance appearance, int mouseX, int mouseY) {
        // An early return leaves online, visible and bounds as they were at the last render.
        if (!open || graphics == null || font == null) return;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Case-insensitive order, so "alice" sorts before "Bob".
        online = connection == null ? List.of() : connection.getOnlinePlayers().stream()
                .sorted(Comparator.comparing(info -> info.getProfile().getName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Both sides are lowercased with Locale.ROOT for a plain substring match; an empty search
        // matches every player.
        String needle = search.toLowerCase(Locale.ROOT);
        visible = online.stream()
                .filter(info -> info.getProfile().getName().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        // Panel size is clamped between a minimum and a maximum. For example, a 400x300 screen
        // gives 368x260, while a 150-wide screen still gets 160, so x becomes -5 and the panel
        // overhangs the edges.
        int width = Math.max(160, Math.min(640, screenWidth - 32));
        int height = Math.max(150, Math.min(420, screenHeight - 40));
        bounds = new Bounds((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        // The list can shrink between frames, so scroll is re-clamped. With 10 visible players and
        // 3 rows, the largest offset is 7.
        scroll = Mth.clamp(scroll, 0, Math.max(0, visible.size() - bounds.rows()));
        Appearance style = appearance == null ? Appearance.fromChrome(null) : appearance;

        graphics.fill(0, 0, screenWidth, screenHeight, 0xA8000000);
        style.panel().draw(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height());
        graphics.drawString(font, "Player Select", bounds.x() + 12, bounds.y() + 10, style.titleColor(), false);
        style.field().draw(graphics, bounds.x() + 10, bounds.y() + 31, bounds.width() - 20, 20, searchFocused);
        String searchText = search.isEmpty() ? "Search online players..." : search;
        graphics.drawString(font, font.plainSubstrByWidth(searchText, bounds.width() - 34),
                bounds.x() + 16, bounds.y() + 38, search.isEmpty() ? style.mutedColor() : style.nameColor(), false);

        int end = Math.min(visible.size(), scroll + bounds.rows());
        for (int i = scroll; i < end; i++) {
            PlayerInfo info = visible.get(i);
            // Rows start 60 px below the top and are spaced 54 px apart; each row is drawn in slot
            // i - scroll.
            int y = bounds.y() + 60 + (i - scroll) * 54;
            boolean selected = selection.contains(player(info));
            boolean hovered = contains(mouseX, mouseY, bounds.x() + 10, y, bounds.width() - 20, 50);
            graphics.fill(bounds.x() + 10, y, bounds.right() - 10, y + 50,
                    hovered ? style.rowHovered() : style.row());
            if (selected) {
                graphics.renderOutline(bounds.x() + 10, y, bounds.width() - 20, 50, style.accentColor());
            }
            graphics.drawString(font, selected ? "[x]" : "[ ]", bounds.x() + 16, y + 20,
                    selected ? style.accentColor() : style.mutedColor(), false);
            PlayerFaceRenderer.draw(graphics, info.getSkin(), bounds.x() + 44, y + 9, 32);
            graphics.drawString(font, font.plainSubstrByWidth(info.getProfile().getName(), bounds.width() - 110),
                    bounds.x() + 86, y + 11, style.nameColor(), false);
            graphics.drawString(font, "Online", bounds.x() + 86, y + 27, style.mutedColor(), false);
        }
        if (visible.isEmpty()) {
            graphics.drawString(font, "No matching online players.", bounds.x() + 14, bounds.y() + 66,
                    style.mutedColor(), false);
        }

        // The full online list, not the filtered one, is passed in, so typing a search does not
        // change the offline count.
        long offline = selection.offlineCount(online.stream().map(PlayerSelectModal::player).toList());
        // For example, three saved identifiers with one offline read "3 selected (1 saved
        // offline)".
        String status = selection.identifiers().isEmpty() ? emptyLabel
                : selection.identifiers().size() + " selected" + (offline == 0 ? "" : " (" + offline + " saved offline)");
        graphics.drawString(font, font.plainSubstrByWidth(status, bounds.width() - 24), bounds.x() + 12,
                bounds.bottom() - 48, style.mutedColor(), false);
        // Array positions must match the switch cases in mouseClicked: 0 All, 1 None, 2 Cancel, 3
        // Apply.
        String[] labels = {"All", "None", "Cancel", "Apply"};
        for (int index = 0; index < labels.length; index++) {
            int x = bounds.buttonX(index);
            int buttonWidth = bounds.buttonWidth(index);
            boolean hovered = contains(mouseX, mouseY, x, bounds.bottom() - 32, buttonWidth, 20);
            style.button().draw(graphics, font, x, bounds.bottom() - 32, buttonWidth, 20, labels[index], hovered);
        }
        if (visible.size() > bounds.rows()) {
            int trackHeight = bounds.rows() * 54;
            // Example: 10 visible players and 3 rows give a 162 px track and a 48 px thumb. At
            // scroll 7, thumbY is y + 60 + 114, so the thumb sits at the bottom of the track.
            int thumb = Math.max(10, trackHeight * bounds.rows() / visible.size());
            int thumbY = bounds.y() + 60 + (trackHeight - thumb) * scroll / Math.max(1, visible.size() - bounds.rows());
            graphics.fill(bounds.right() - 7, thumbY, bounds.right() - 4, thumbY + thumb, style.accentColor());
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        if (button != 0) return true; // The modal consumes clicks of other buttons without acting on them.
        // Every left click re-evaluates focus, so clicking anywhere outside the field unfocuses
        // the search.
        searchFocused = contains(mouseX, mouseY, bounds.x() + 10, bounds.y() + 31, bounds.width() - 20, 21);
        for (int index = 0; index < 4; index++) {
            if (!contains(mouseX, mouseY, bounds.buttonX(index), bounds.bottom() - 32, bounds.buttonWidth(index), 20)) continue;
            switch (index) {
                // All acts only on players matching the current search.
                case 0 -> selection.selectAll(visible.stream().map(PlayerSelectModal::player).toList());
                case 1 -> selection.clear();
                case 2 -> cancel();
                case 3 -> accept();
                default -> {}
            }
            // A button hit returns before any row test.
            return true;
        }
        int end = Math.min(visible.size(), scroll + bounds.rows());
        for (int visibleIndex = scroll; visibleIndex < end; visibleIndex++) {
            if (contains(mouseX, mouseY, bounds.x() + 10, bounds.y() + 60 + (visibleIndex - scroll) * 54,
                    bounds.width() - 20, 50)) {
                selection.toggle(player(visible.get(visibleIndex)));
                return true;
            }
        }
        // Clicks that hit nothing, even outside the panel, are still consumed.
        return true;
    }

    public boolean mouseScrolled(double amount) {
        if (!open) return false;
        // Only the sign of amount is used, so each scroll event moves exactly one row; a positive
        // amount moves toward the top.
        scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, Math.max(0, visible.size() - bounds.rows()));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;
        // Escape and Enter act whether or not the search field is focused.
        if (keyCode == InputConstants.KEY_ESCAPE) cancel();
        else if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) accept();
        else if (searchFocused && keyCode == InputConstants.KEY_BACKSPACE && !search.isEmpty()) {
            search = search.substring(0, search.length() - 1);
            // The filter has changed, so the list restarts at the top.
            scroll = 0;
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!open) return false;
        // Control characters are ignored and the search is capped at 64 chars.
        if (searchFocused && !Character.isISOControl(codePoint) && search.length() < 64) {
            search += codePoint;
            scroll = 0;
        }
        return true;
    }

    public void accept() {
        if (!open) return;
        // The modal is marked closed before the callbacks run, so a callback that calls accept or
        // cancel again returns immediately.
        open = false;
        // accepted runs before closed.
        accepted.accept(selection.identifiers());
        closed.run();
    }

    public void cancel() {
        if (!open) return;
        open = false;
        // Cancel never calls accepted.
        closed.run();
    }

    /**
     * Builds the selection key from the profile's UUID and name.
     */
    private static OnlinePlayerSelection.Player player(PlayerInfo info) {
        return new OnlinePlayerSelection.Player(info.getProfile().getId(), info.getProfile().getName());
    }

    /**
     * Half-open rectangle: the right and bottom edges are outside.
     */
    private static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private record Bounds(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * 118 px are reserved for the header and footer, and each row takes 54 px. Height 260
         * gives 2 rows, 420 gives 5, and 150 still gives 1.
         */
        int rows() { return Math.max(1, (height - 118) / 54); }
        int buttonWidth(int index) {
            // Panels narrower than 300 px split the width evenly: width 200 gives four 40 px
            // buttons.
            if (width < 300) return Math.max(1, (width - 38) / 4);
            return switch (index) {
                case 0, 1 -> 54;
                case 2 -> 62;
                default -> 64;
            };
        }

        int buttonX(int index) {
            // With the even split, width 200 places buttons 46 px apart, and the last one ends 12
            // px inside the right edge.
            if (width < 300) return x + 10 + index * (buttonWidth(index) + 6);
            return switch (index) {
                // All and None sit on the left, and Cancel and Apply sit on the right. Apply ends
                // 10 px inside the right edge.
                case 0 -> x + 10;
                case 1 -> x + 70;
                case 2 -> right() - 142;
                default -> right() - 74;
            };
        }
    }

    /** Render primitives and colours that let the host supply its own styling for the modal. */
    public record Appearance(PanelRenderer panel, ButtonRenderer button, FieldRenderer field, int titleColor,
            int nameColor, int mutedColor, int accentColor, int row, int rowHovered) {
        public Appearance {
            // Only the renderers are checked; colours are primitive ints.
            Objects.requireNonNull(panel);
            Objects.requireNonNull(button);
            Objects.requireNonNull(field);
        }

        private static Appearance fromChrome(ColorPickerModal.Chrome chrome) {
            // Title and accent share the chrome accent, name and muted text share its secondary
            // colour, and rows use its raised and hovered colours.
            ColorPickerModal.Chrome style = chrome == null ? ColorPickerModal.Chrome.DEFAULT : chrome;
            return new Appearance(
                    (graphics, x, y, width, height) -> {
                        // Filling the whole rectangle with the border colour and then the inset
                        // with the panel colour leaves a 1 px border.
                        graphics.fill(x, y, x + width, y + height, style.border());
                        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, style.panel());
                    },
                    (graphics, font, x, y, width, height, label, hovered) -> {
                        graphics.fill(x, y, x + width, y + height, hovered ? style.hovered() : style.raised());
                        graphics.renderOutline(x, y, width, height, style.border());
                        // (height - 8) / 2 offsets the label; for a 20 px button it sits 6 px
                        // below the top.
                        graphics.drawCenteredString(font, label, x + width / 2, y + (height - 8) / 2, style.actionText());
                    },
                    (graphics, x, y, width, height, focused) -> {
                        graphics.fill(x, y, x + width, y + height, style.raised());
                        graphics.renderOutline(x, y, width, height, focused ? style.accent() : style.border());
                    },
                    style.accent(), style.secondary(), style.secondary(), style.accent(), style.raised(),
                    style.hovered());
        }
    }

    /**
     * These single-method interfaces let a host pass lambdas to supply its own drawing for each
     * part of the modal.
     */
    @FunctionalInterface
    public interface PanelRenderer {
        void draw(GuiGraphics graphics, int x, int y, int width, int height);
    }

    @FunctionalInterface
    public interface ButtonRenderer {
        void draw(GuiGraphics graphics, Font font, int x, int y, int width, int height, String label, boolean hovered);
    }

    @FunctionalInterface
    public interface FieldRenderer {
        void draw(GuiGraphics graphics, int x, int y, int width, int height, boolean focused);
    }
}
