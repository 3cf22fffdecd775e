// Stand-in for Create: a machine processing recipe (item and fluid ingredients, rollable and fluid results), written from this project's calls; not the real API.
package com.simibubi.create.content.processing.recipe;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public abstract class ProcessingRecipe<I extends RecipeInput, P> implements Recipe<I> {
    protected final NonNullList<Ingredient> ingredients = NonNullList.create();
    protected final NonNullList<SizedFluidIngredient> fluidIngredients = NonNullList.create();
    protected final NonNullList<ProcessingOutput> results = NonNullList.create();
    protected final NonNullList<FluidStack> fluidResults = NonNullList.create();
    private final RecipeType<?> type;

    /** The stand-in's way of what Create's recipe params carry. */
    protected ProcessingRecipe(RecipeType<?> type, List<Ingredient> ingredients, List<SizedFluidIngredient> fluidIngredients,
            List<ProcessingOutput> results, List<FluidStack> fluidResults) {
        this.type = type;
        this.ingredients.addAll(ingredients);
        this.fluidIngredients.addAll(fluidIngredients);
        this.results.addAll(results);
        this.fluidResults.addAll(fluidResults);
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public NonNullList<SizedFluidIngredient> getFluidIngredients() {
        return fluidIngredients;
    }

    public List<ProcessingOutput> getRollableResults() {
        return results;
    }

    public List<ItemStack> getRollableResultsAsItemStacks() {
        return results.stream().map(output -> output.getStack().copy()).toList();
    }

    public NonNullList<FluidStack> getFluidResults() {
        return fluidResults;
    }

    public abstract boolean matches(I input, Level level);
}
