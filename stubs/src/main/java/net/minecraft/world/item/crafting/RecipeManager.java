// Stand-in for Minecraft: the loaded recipes, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Holds the recipes it was given (the stand-in loads no data packs). */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

}
