// Stand-in for Minecraft client: a popup notification, written from this project's calls; not the real API.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }
}
