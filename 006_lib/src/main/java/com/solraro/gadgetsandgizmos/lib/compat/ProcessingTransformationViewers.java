package com.solraro.gadgetsandgizmos.lib.compat;

import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;
import com.solraro.gadgetsandgizmos.lib.item.TimedTransformingItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * What the JEI, EMI and REI plugins show: one "timed transformations" category listing every
 * processing recipe whose single result is a timed transforming item. Each recipe shows its
 * machine process (Create's name of the recipe type) and what its result becomes, and when.
 */
public final class ProcessingTransformationViewers {
    public static final ResourceLocation CATEGORY = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "processing_transformation");

    private ProcessingTransformationViewers() {
    }

    public static Component title() {
        return Component.translatable("gadgetsngizmos.recipe.processing_transformation");
    }

    public static ItemStack icon() {
        return new ItemStack(Items.CLOCK);
    }

    /** The views of the manager's recipes that ProcessingTransformationRecipes accepts, in the manager's order. */
    public static List<ProcessingTransformationRecipes.View> views(RecipeManager recipes) {
        List<ProcessingTransformationRecipes.View> views = new ArrayList<>();
        if (recipes == null) return views;
        for (RecipeHolder<?> holder : recipes.getRecipes()) {
            if (!(holder.value() instanceof ProcessingRecipe<?, ?> recipe) || recipe.getRollableResults().size() != 1
                    || !(recipe.getRollableResults().getFirst().getStack().getItem() instanceof TimedTransformingItem item)) continue;
            ItemStack intermediate = recipe.getRollableResults().getFirst().getStack();
            ResourceLocation type = ResourceLocation.tryParse(String.valueOf(recipe.getType()));
            Component process = type == null ? Component.literal(String.valueOf(recipe.getType()))
                    : Component.translatable(type.getNamespace() + ".recipe." + type.getPath());
            Component completion = Component.translatable("gadgetsngizmos.recipe.processing_transformation.completion",
                    item.completeTransformation(intermediate.copy()).getHoverName(), item.durationTicks() / 20.0);
            ProcessingTransformationRecipes.create(holder.id(), holder, process, completion).ifPresent(views::add);
        }
        return views;
    }
}
