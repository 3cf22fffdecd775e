// Stand-in for Minecraft client: an element the narrator can read (the stand-in reads nothing), written from this project's calls; not the real API.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
