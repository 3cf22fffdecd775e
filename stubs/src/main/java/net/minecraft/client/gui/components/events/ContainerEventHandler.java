// Stand-in for Minecraft client: an input element holding child elements, written from this project's calls; not the real API.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    default GuiEventListener getFocused() {
        return null;
    }

    default void setFocused(GuiEventListener focused) {
    }
}
