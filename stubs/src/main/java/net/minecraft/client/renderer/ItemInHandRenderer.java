// Stand-in for Minecraft client: draws the items in the player's hands (plain: nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
