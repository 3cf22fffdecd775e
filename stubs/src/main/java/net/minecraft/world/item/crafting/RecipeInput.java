// Stand-in for Minecraft: what a recipe is matched against, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
