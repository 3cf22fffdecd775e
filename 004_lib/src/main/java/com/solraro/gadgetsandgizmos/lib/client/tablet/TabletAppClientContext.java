/*
 * Everything a tablet app renderer gets for one frame or one input event: the app and its open tab,
 * the app data the server last sent, where to draw (graphics, font, the app area and the surface it
 * may paint on), the mouse position, and the three ways back to the host: actions() sends an
 * action to the server side of the app, refresh() asks for fresh data, ui() drives the tablet
 * screen itself (tabs, other apps, the text prompt).
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppDefinition;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletTabDefinition;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record TabletAppClientContext(TabletAppDefinition app, TabletTabDefinition tab, CompoundTag data,
                                     GuiGraphics graphics, Font font, int left, int top, int width, int height,
                                     TabletAppClientSurface surface, int mouseX, int mouseY,
                                     Actions actions, Runnable refresh, Ui ui) {
    public TabletAppClientContext {
        Objects.requireNonNull(app, "app");
        Objects.requireNonNull(tab, "tab");
        data = data == null ? new CompoundTag() : data;
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(actions, "actions");
        Objects.requireNonNull(refresh, "refresh");
        Objects.requireNonNull(ui, "ui");
    }

    /** Sends a named action with a string argument to the app's server side. */
    @FunctionalInterface
    public interface Actions {
        void send(String action, String value);
    }

    /** The tablet screen around the app. */
    public interface Ui {
        /** True when the tablet is shown projected in the world, where right clicks act as clicks. */
        boolean projected();

        /** True when the tablet is placed on (attached to) a block. */
        boolean placed();

        void selectTab(String tabId);

        void openApp(ResourceLocation appId, String tabId);

        /** Opens a text prompt; accept receives the confirmed text. */
        void editText(String label, String value, int maxLength, Consumer<String> accept);
    }
}
