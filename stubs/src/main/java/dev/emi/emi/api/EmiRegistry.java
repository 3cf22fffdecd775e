// Stand-in for EMI: where plugins add categories and recipes, written from this project's calls; not the real API.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import net.minecraft.world.item.crafting.RecipeManager;

public interface EmiRegistry {
    void addCategory(EmiRecipeCategory category);

    void addRecipe(EmiRecipe recipe);

    RecipeManager getRecipeManager();
}
