// Stand-in for Minecraft: the dye colour component of an item, written from this project's calls; not the real API.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb, boolean showInTooltip) {
}
