/*
 * Creates a vanilla button near the bottom-right corner that flips the client cursor-hint setting
 * and relabels itself from the newly stored value.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.config.OverlayInteractionConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Client-local toggle for overlay cursor hints, placed in the bottom-right corner of the screen. */
public final class CursorHintButton {
    private CursorHintButton() {
    }

    public static Button create(Font font, int width, int height) {
        // The button is wide enough for the longer of both labels plus 20 px, but no wider than
        // the screen minus 16, and never narrower than 20.
        int buttonWidth = Math.min(Math.max(20, width - 16), Math.max(
                font.width(label(true)), font.width(label(false))) + 20);
        return Button.builder(label(OverlayInteractionConfig.cursorHints()), button -> {
            // The label is re-read from the config after toggling, so the text always matches the
            // stored state.
            OverlayInteractionConfig.cursorHints(!OverlayInteractionConfig.cursorHints());
            button.setMessage(label(OverlayInteractionConfig.cursorHints()));
        }).bounds(Math.max(0, width - buttonWidth - 8), Math.max(0, height - 28), buttonWidth, 20).build();
    }

    private static Component label(boolean visible) {
        return Component.translatable(visible
                ? "gadgetsngizmos.overlay.hide_cursor_hints"
                : "gadgetsngizmos.overlay.show_cursor_hints");
    }
}
