/*
 * Builds an EMI display recipe from a processing transformation view. The constructor lists item
 * inputs, then each fluid input as one ingredient of alternatives, then the result as output and
 * the workstations as catalysts. addWidgets draws the shared layout and places input slots at
 * positions from ProcessingTransformationLayout, with the intermediate and output at fixed
 * coordinates.
 */
package com.solraro.gadgetsandgizmos.lib.compat.emi;

import com.solraro.gadgetsandgizmos.lib.client.recipe.ProcessingTransformationLayout;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Synthetic EMI recipe without a backing recipe.
 */
public final class ProcessingTransformationEmiRecipe extends BasicEmiRecipe
{
    private final ProcessingTransformationRecipes.View view;

    public ProcessingTransformationEmiRecipe(
            final EmiRecipeCategory category,
            final ProcessingTransformationRecipes.View view,
            final List<ItemStack> workstations)
    {
        // The 190 by 104 size matches the JEI category, so both viewers show the same layout.
        super(category, view.id(), 190, 104);
        this.view = view;
        for (final Ingredient ingredient : view.itemInputs()) inputs.add(EmiIngredient.of(ingredient));
        for (final List<FluidStack> fluids : view.fluidInputs())
            inputs.add(EmiIngredient.of(fluids.stream().map(fluid -> (EmiIngredient) EmiStack.of(fluid.getFluid(), fluid.getComponentsPatch(), fluid.getAmount())).toList()));
        outputs.add(EmiStack.of(view.result()));
        for (final ItemStack workstation : workstations) catalysts.add(EmiStack.of(workstation));
    }

    @Override
    public RecipeHolder<?> getBackingRecipe() { return null; }

    @Override
    public boolean supportsRecipeTree() { return false; }

    @Override
    public void addWidgets(final WidgetHolder widgets)
    {
        widgets.addDrawable(0, 0, width, height, (graphics, mouseX, mouseY, delta) ->
                ProcessingTransformationLayout.render(graphics, 0, 0, view));
        // Slot index follows the order of inputs, items first and then fluids, as in the JEI
        // category's setRecipe, so both viewers place the slots identically.
        for (int index = 0; index < inputs.size(); index++)
            widgets.addSlot(inputs.get(index), ProcessingTransformationLayout.inputX(index), ProcessingTransformationLayout.inputY(index));
        // The intermediate is a display-only slot that is not listed in inputs or outputs.
        widgets.addSlot(EmiStack.of(view.intermediate()), 112, 28);
        widgets.addSlot(outputs.getFirst(), 164, 28).recipeContext(this);
    }
}
