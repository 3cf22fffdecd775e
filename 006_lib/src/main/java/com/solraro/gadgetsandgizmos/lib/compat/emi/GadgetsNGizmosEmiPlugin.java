/*
 * Registers one recipe category with EMI, keyed by ProcessingTransformationViewers.CATEGORY and
 * shown with its icon, then adds one recipe for each view that ProcessingTransformationViewers
 * builds from the registry's recipe manager.
 */
package com.solraro.gadgetsandgizmos.lib.compat.emi;

import com.solraro.gadgetsandgizmos.lib.compat.ProcessingTransformationViewers;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

/** EMI finds this plugin by its annotation; it adds the timed transformation category and its recipes. */
@EmiEntrypoint
public final class GadgetsNGizmosEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // The category is built and added before the loop because every recipe below is
        // constructed against this same instance.
        EmiRecipeCategory category = new EmiRecipeCategory(ProcessingTransformationViewers.CATEGORY,
                EmiStack.of(ProcessingTransformationViewers.icon()));
        registry.addCategory(category);
        for (ProcessingTransformationRecipes.View view : ProcessingTransformationViewers.views(registry.getRecipeManager())) {
            registry.addRecipe(new ProcessingTransformationEmiRecipe(category, view, List.of()));
        }
    }
}
