/*
 * Chooses a GUI scale at most the preferred value and at least 1; e.g. preferred 4, width 1920,
 * minimum 640 gives 3.
 */
package com.solraro.gadgetsandgizmos.lib.client;

public final class GuiViewportScale {
    private GuiViewportScale() {
    }

    public static int forWidth(int preferred, int framebufferWidth, int minimumWidth) {
        int scale = Math.max(1, preferred);
        if (minimumWidth <= 0) {
            return scale;
        }
        return Math.max(1, Math.min(scale, Math.max(0, framebufferWidth) / minimumWidth));
    }
}
