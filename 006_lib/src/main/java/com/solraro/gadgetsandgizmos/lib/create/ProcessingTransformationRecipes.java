/*
 * Builds an optional preview of a Create processing recipe whose only output is one guaranteed
 * stack of a TimedTransformingItem. The preview pairs that stack, as the intermediate, with the
 * stack that completeTransformation returns for it. Any other recipe shape yields an empty
 * Optional. The View record also carries copies of the item and fluid inputs and two
 * caller-supplied text components.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.item.TimedTransformingItem;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;

/** Preview model for processing recipes that produce a timed transforming item. */
public final class ProcessingTransformationRecipes {
    private ProcessingTransformationRecipes() {}

    public record View(ResourceLocation id, RecipeHolder<?> source, List<Ingredient> itemInputs,
            List<List<FluidStack>> fluidInputs, ItemStack intermediate, ItemStack result, Component process,
            Component completion) {}

    /**
     * Returns empty, in this order, for: a non-processing recipe; anything but exactly one
     * rollable result; any fluid result; a chance below or above 1; a non-timed output item; more
     * than 12 combined inputs. For example, 10 item and 3 fluid ingredients total 13 and give
     * empty.
     */
    public static Optional<View> create(ResourceLocation id, RecipeHolder<?> source,
            Component process, Component completion) {
        if (!(source.value() instanceof ProcessingRecipe<?, ?> recipe)) return Optional.empty();
        if (recipe.getRollableResults().size() != 1 || !recipe.getFluidResults().isEmpty()) {
            return Optional.empty();
        }

        ProcessingOutput output = recipe.getRollableResults().getFirst();
        if (output.getChance() != 1f || !(output.getStack().getItem() instanceof TimedTransformingItem item)) {
            return Optional.empty();
        }

        if (recipe.getIngredients().size() + recipe.getFluidIngredients().size() > 12) {
            return Optional.empty();
        }

        // The View keeps a copy rather than the recipe's own stack, and completeTransformation is
        // handed that copy.
        ItemStack intermediate = output.getStack().copy();
        // Each fluid ingredient becomes the list of its matching fluid stacks, each one copied.
        List<List<FluidStack>> fluids = recipe.getFluidIngredients().stream()
            .map(ingredient -> Arrays.stream(ingredient.getFluids()).map(FluidStack::copy).toList())
            .toList();
        return Optional.of(new View(id, source, List.copyOf(recipe.getIngredients()), fluids, intermediate,
            item.completeTransformation(intermediate), process, completion));
    }
}
