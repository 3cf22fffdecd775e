// Stand-in for Minecraft client: the kinds of narration a GUI element gives, written from this project's calls; not the real API.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
