// Stand-in for Create: a fan's haunting recipe, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.fan.processing;

import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;
import net.minecraft.world.item.crafting.SingleRecipeInput;

public class HauntingRecipe extends ProcessingRecipe<SingleRecipeInput, Object> {
    public static final RecipeType<HauntingRecipe> TYPE = RecipeType.simple("create:HauntingRecipe");

    public HauntingRecipe(List<Ingredient> ingredients, List<SizedFluidIngredient> fluidIngredients, List<ProcessingOutput> results,
            List<FluidStack> fluidResults) {
        super(TYPE, ingredients, fluidIngredients, results, fluidResults);
    }

    /** Matches when the first slot's item passes the first ingredient. */
    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return !ingredients.isEmpty() && ingredients.get(0).test(input.getItem(0));
    }
}
