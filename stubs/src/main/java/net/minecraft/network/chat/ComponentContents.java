// Stand-in for Minecraft: what a chat text holds (literal text or a translation key), written from this project's calls; not the real API.
package net.minecraft.network.chat;

public interface ComponentContents {
}
