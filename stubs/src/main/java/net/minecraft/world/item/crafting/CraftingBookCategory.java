// Stand-in for Minecraft: the recipe book tab of a crafting recipe, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
