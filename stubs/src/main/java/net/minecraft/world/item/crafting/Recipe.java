// Stand-in for Minecraft: a recipe, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends RecipeInput> {
    RecipeType<?> getType();
}
