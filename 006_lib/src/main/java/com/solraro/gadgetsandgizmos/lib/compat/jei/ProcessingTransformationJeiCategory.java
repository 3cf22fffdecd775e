/*
 * Presents processing transformation views as a JEI recipe category. The constructor derives the
 * recipe type from the given id and turns the icon stack into a drawable. setRecipe places the
 * item inputs and then the fluid inputs along the shared layout's slot positions, followed by a
 * render-only intermediate slot and the output slot at fixed coordinates. draw renders the same
 * layout that the EMI recipe uses, so both viewers look alike.
 */
package com.solraro.gadgetsandgizmos.lib.compat.jei;

import com.solraro.gadgetsandgizmos.lib.client.recipe.ProcessingTransformationLayout;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * JEI category for processing transformation recipes.
 */
public final class ProcessingTransformationJeiCategory implements IRecipeCategory<ProcessingTransformationRecipes.View>
{
    private final RecipeType<ProcessingTransformationRecipes.View> type;
    private final Component title;
    private final IDrawable icon;

    public ProcessingTransformationJeiCategory(final ResourceLocation id, final Component title, final ItemStack icon, final IGuiHelper gui)
    {
        // Recipes shown in this category must be registered under this type, which is keyed by the
        // given id and the View class.
        this.type = new RecipeType<>(id, ProcessingTransformationRecipes.View.class);
        this.title = title;
        this.icon = gui.createDrawableItemStack(icon);
    }

    @Override public RecipeType<ProcessingTransformationRecipes.View> getRecipeType() { return type; }
    @Override public Component getTitle() { return title; }
    @Override public IDrawable getIcon() { return icon; }
    /**
     * 190 by 104 matches the EMI recipe's size and the area that ProcessingTransformationLayout
     * fills.
     */
    @Override public int getWidth() { return 190; }
    @Override public int getHeight() { return 104; }

    @Override
    public ResourceLocation getRegistryName(final ProcessingTransformationRecipes.View view) { return view.id(); }

    @Override
    public void setRecipe(final IRecipeLayoutBuilder builder, final ProcessingTransformationRecipes.View view, final IFocusGroup focuses)
    {
        // One index runs across both loops, so fluid slots continue after item slots: two items
        // and one fluid put the fluid at layout position 2.
        int index = 0;
        for (final Ingredient ingredient : view.itemInputs())
            builder.addInputSlot(ProcessingTransformationLayout.inputX(index), ProcessingTransformationLayout.inputY(index++)).addIngredients(ingredient).setStandardSlotBackground();
        for (final List<FluidStack> fluids : view.fluidInputs())
        {
            // Each fluid list gets a single slot that cycles through its fluids, keeping amount
            // and components.
            final IRecipeSlotBuilder slot = builder.addInputSlot(ProcessingTransformationLayout.inputX(index), ProcessingTransformationLayout.inputY(index++)).setStandardSlotBackground();
            for (final FluidStack fluid : fluids) slot.addFluidStack(fluid.getFluid(), fluid.getAmount(), fluid.getComponentsPatch());
        }
        // RENDER_ONLY keeps the intermediate out of both the input and output roles, matching its
        // display-only slot in EMI.
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 112, 28).addItemStack(view.intermediate()).setStandardSlotBackground();
        builder.addOutputSlot(164, 28).addItemStack(view.result()).setOutputSlotBackground();
    }

    @Override
    public void draw(final ProcessingTransformationRecipes.View view, final IRecipeSlotsView slots, final GuiGraphics graphics, final double mouseX, final double mouseY)
    {
        // Draws at the category origin; the slot positions above use the same layout coordinates.
        ProcessingTransformationLayout.render(graphics, 0, 0, view);
    }
}
