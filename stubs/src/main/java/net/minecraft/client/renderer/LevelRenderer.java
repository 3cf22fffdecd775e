// Stand-in for Minecraft client: renders the level (plain: nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
