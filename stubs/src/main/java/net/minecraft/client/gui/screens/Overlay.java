// Stand-in for Minecraft client: a full-window overlay drawn over screens (such as the loading overlay), written from this project's calls; not the real API.
package net.minecraft.client.gui.screens;

public abstract class Overlay implements net.minecraft.client.gui.components.Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
