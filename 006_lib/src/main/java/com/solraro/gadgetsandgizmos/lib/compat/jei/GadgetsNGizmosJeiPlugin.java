package com.solraro.gadgetsandgizmos.lib.compat.jei;

import com.solraro.gadgetsandgizmos.lib.compat.ProcessingTransformationViewers;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** JEI finds this plugin by its annotation; it adds the timed transformation category and its recipes. */
@JeiPlugin
public final class GadgetsNGizmosJeiPlugin implements IModPlugin {
    private ProcessingTransformationJeiCategory category;

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        category = new ProcessingTransformationJeiCategory(ProcessingTransformationViewers.CATEGORY,
                ProcessingTransformationViewers.title(), ProcessingTransformationViewers.icon(),
                registration.getJeiHelpers().getGuiHelper());
        registration.addRecipeCategories(category);
    }

    /** The recipes come from the client level's recipe manager; without a level there are none. */
    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        var level = Minecraft.getInstance().level;
        if (category == null || level == null) return;
        registration.addRecipes(category.getRecipeType(), ProcessingTransformationViewers.views(level.getRecipeManager()));
    }
}
