/*
 * Static helper with no instances that hands the graphics context, terminal and target rectangle
 * unchanged to ScriptTerminalRenderer, giving UI code one call for drawing a terminal.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.ScriptTerminalRenderer;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import net.minecraft.client.gui.GuiGraphics;

/** Shared client entry point for rendering a script terminal. */
public final class TerminalPreview {
    private TerminalPreview() {
    }

    public static void render(
            GuiGraphics graphics,
            ScriptTerminal terminal,
            int x,
            int y,
            int width,
            int height) {
        ScriptTerminalRenderer.render(graphics, terminal, x, y, width, height);
    }
}
