/*
 * Tells how many of an expected item a Create processing recipe makes from one input stack. It
 * only counts recipes with exactly one item ingredient and no fluid ingredients. singleItemOutput
 * first filters on recipe shape and on the presence of the expected output. It then asks
 * matchesSingleItem, which calls the concrete recipe type's matches with the input form that type
 * takes.
 */
package com.solraro.gadgetsandgizmos.lib.create.worker;

import com.simibubi.create.content.equipment.sandPaper.SandPaperPolishingRecipe;
import com.simibubi.create.content.fluids.transfer.EmptyingRecipe;
import com.simibubi.create.content.fluids.transfer.FillingRecipe;
import com.simibubi.create.content.kinetics.crusher.AbstractCrushingRecipe;
import com.simibubi.create.content.kinetics.fan.processing.HauntingRecipe;
import com.simibubi.create.content.kinetics.fan.processing.SplashingRecipe;
import com.simibubi.create.content.kinetics.press.PressingRecipe;
import com.simibubi.create.content.kinetics.saw.CuttingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

/** Strict single-item introspection of Create processing recipes. */
public final class CreateWorkerRecipes {
    private CreateWorkerRecipes() {
    }

    /** Returns the output count of the expected item for a one-ingredient Create processing recipe, or 0. */
    public static int singleItemOutput(ProcessingRecipe<?, ?> recipe, Level level, ItemStack input, Item expected) {
        // Empty input, several item ingredients or any fluid ingredient all give 0 without
        // checking outputs.
        if (input.isEmpty() || recipe.getIngredients().size() != 1 || !recipe.getFluidIngredients().isEmpty()) {
            return 0;
        }

        // Only the first result stack of the expected item counts; other results are ignored. For
        // results of 2 gravel and 1 flint with flint expected, this yields 1.
        ItemStack result = recipe.getRollableResultsAsItemStacks().stream()
            .filter(stack -> stack.is(expected)).findFirst().orElse(ItemStack.EMPTY);
        // The recipe match runs only when the expected item is among the results, and the count
        // comes from that result stack.
        return !result.isEmpty() && matchesSingleItem(recipe, level, input) ? result.getCount() : 0;
    }

    /**
     * Recipe types not listed fall to false, so singleItemOutput returns 0 for them even if their
     * shape and outputs qualify. Each path matches against a copy of the input.
     */
    private static boolean matchesSingleItem(ProcessingRecipe<?, ?> recipe, Level level, ItemStack input) {
        SingleRecipeInput one = new SingleRecipeInput(input.copy());
        // Cutting recipes match against an inventory wrapper; the others take a single recipe input.
        return switch (recipe) {
            case CuttingRecipe cutting -> {
                // A one-slot handler holds the input so the wrapper exposes it at slot 0.
                ItemStackHandler inventory = new ItemStackHandler(1);
                inventory.setStackInSlot(0, input.copy());
                yield cutting.matches(new RecipeWrapper(inventory), level);
            }
            case AbstractCrushingRecipe crushing -> crushing.matches(one, level);
            case PressingRecipe pressing -> pressing.matches(one, level);
            case HauntingRecipe haunting -> haunting.matches(one, level);
            case SplashingRecipe splashing -> splashing.matches(one, level);
            case SandPaperPolishingRecipe polishing -> polishing.matches(one, level);
            case EmptyingRecipe emptying -> emptying.matches(one, level);
            case FillingRecipe filling -> filling.matches(one, level);
            default -> false;
        };
    }
}
