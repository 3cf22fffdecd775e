// Stand-in for Minecraft: a kind of recipe, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
