// Stand-in for Minecraft: extra tooltip data an item hands the client, written from this project's calls; not the real API.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
