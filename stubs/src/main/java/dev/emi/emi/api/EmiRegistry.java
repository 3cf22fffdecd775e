// Stand-in for EMI: where plugins add categories and recipes, written from this project's calls; not the real API.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import net.minecraft.world.item.crafting.RecipeManager;

public interface EmiRegistry {
    void addCategory(EmiRecipeCategory category);

    void addRecipe(EmiRecipe recipe);

    RecipeManager getRecipeManager();

    /** Adds a stack to the index (the stand-in's index is EmiApi's list). */
    default void addEmiStack(dev.emi.emi.api.stack.EmiStack stack) {
        EmiApi.getIndexStacks().add(stack);
    }

    /** Changes how stacks of the item are compared: the function gets the current comparison. */
    default void setDefaultComparison(Object key, java.util.function.UnaryOperator<dev.emi.emi.api.stack.Comparison> comparison) {
        dev.emi.emi.api.stack.EmiStack.setDefaultComparison(key,
            comparison.apply(dev.emi.emi.api.stack.EmiStack.defaultComparison(key)));
    }
}
