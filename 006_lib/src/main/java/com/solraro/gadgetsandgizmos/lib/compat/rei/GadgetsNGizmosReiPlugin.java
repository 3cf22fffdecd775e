/*
 * Hooks the shared transformation views into REI in two passes that REI calls. The category, with
 * its title and icon from ProcessingTransformationViewers, is registered in the first pass. The
 * second pass adds one display for each view built from the registry's recipe manager.
 */
package com.solraro.gadgetsandgizmos.lib.compat.rei;

import com.solraro.gadgetsandgizmos.lib.compat.ProcessingTransformationViewers;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.forge.REIPluginClient;

/** REI finds this plugin by its annotation; it adds the timed transformation category and its displays. */
@REIPluginClient
public final class GadgetsNGizmosReiPlugin implements REIClientPlugin {
    @Override
    public void registerCategories(CategoryRegistry registry) {
        registry.add(new ProcessingTransformationReiCategory(ProcessingTransformationViewers.CATEGORY,
                ProcessingTransformationViewers.title(), ProcessingTransformationViewers.icon()));
    }

    @Override
    public void registerDisplays(DisplayRegistry registry) {
        for (ProcessingTransformationRecipes.View view : ProcessingTransformationViewers.views(registry.getRecipeManager())) {
            // Each display carries the same CATEGORY id that the category above was built with,
            // rather than the category object.
            registry.add(new ProcessingTransformationReiCategory.Display(ProcessingTransformationViewers.CATEGORY, view));
        }
    }
}
