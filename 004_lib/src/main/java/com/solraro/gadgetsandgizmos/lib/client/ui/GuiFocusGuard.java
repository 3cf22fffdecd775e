/*
 * Remembers the last focused listener by identity; update returns true only when it changes,
 * including to or from null.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.components.events.GuiEventListener;

public final class GuiFocusGuard {
    private GuiEventListener focused;

    public boolean update(GuiEventListener next) {
        if (focused == next) {
            return false;
        }
        focused = next;
        return true;
    }
}
