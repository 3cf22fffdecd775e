// Stand-in for EMI: a recipe EMI shows, written from this project's calls; not the real API.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    ResourceLocation getId();

    List<EmiIngredient> getInputs();

    List<EmiStack> getOutputs();

    default List<EmiIngredient> getCatalysts() {
        return List.of();
    }

    int getDisplayWidth();

    int getDisplayHeight();

    void addWidgets(WidgetHolder widgets);

    default RecipeHolder<?> getBackingRecipe() {
        return null;
    }

    default boolean supportsRecipeTree() {
        return true;
    }
}
