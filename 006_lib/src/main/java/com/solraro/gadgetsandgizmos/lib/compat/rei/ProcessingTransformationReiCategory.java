/*
 * Shows processing-transformation recipes as a recipe-viewer category. The Display subclass turns
 * a recipe view into input and output ingredient lists, and setupDisplay lays those out as slots
 * over a backdrop drawn by ProcessingTransformationLayout. Inputs come first as item ingredients,
 * then one ingredient per fluid-input list, and slot positions are taken from the layout by index
 * in that same order. The view is kept on the display so the backdrop drawable and the
 * intermediate slot can read it after construction.
 */
package com.solraro.gadgetsandgizmos.lib.compat.rei;

import com.solraro.gadgetsandgizmos.lib.client.recipe.ProcessingTransformationLayout;
import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

public final class ProcessingTransformationReiCategory implements DisplayCategory<ProcessingTransformationReiCategory.Display> {
    private final CategoryIdentifier<Display> id;
    private final Component title;
    private final ItemStack icon;

    public ProcessingTransformationReiCategory(ResourceLocation id, Component title, ItemStack icon) {
        this.id = CategoryIdentifier.of(id);
        this.title = title;
        // The stack is copied, so later changes to the caller's instance do not reach the icon.
        this.icon = icon.copy();
    }

    @Override
    public CategoryIdentifier<Display> getCategoryIdentifier() {
        return id;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public Renderer getIcon() {
        return EntryStacks.of(icon);
    }

    @Override
    public int getDisplayHeight() {
        return 104;
    }

    @Override
    public int getDisplayWidth(Display display) {
        // The width is fixed whatever the display holds, and is wide enough for the output slot
        // placed at x offset 164.
        return 190;
    }

    @Override
    public List<Widget> setupDisplay(Display display, Rectangle bounds) {
        List<Widget> widgets = new ArrayList<>();
        widgets.add(Widgets.createRecipeBase(bounds));
        // The backdrop is drawn every frame from the same bounds origin as the slots, so the art
        // and the slots line up.
        widgets.add(Widgets.createDrawableWidget((graphics, mouseX, mouseY, delta) ->
                ProcessingTransformationLayout.render(graphics, bounds.x, bounds.y, display.view)));
        // Slot index follows the entry order built by inputs(), items then fluids, so inputX and
        // inputY must place indexes in that same order.
        for (int idx = 0; idx < display.getInputEntries().size(); idx++) {
            widgets.add(Widgets.createSlot(new Point(
                            bounds.x + ProcessingTransformationLayout.inputX(idx),
                            bounds.y + ProcessingTransformationLayout.inputY(idx)))
                    .entries(display.getInputEntries().get(idx))
                    .markInput());
        }
        // The intermediate slot is marked neither input nor output, so it only shows the stack.
        widgets.add(Widgets.createSlot(new Point(bounds.x + 112, bounds.y + 28))
                .entry(EntryStacks.of(display.view.intermediate())));
        // Only the first output entry is shown, and the Display constructor always builds exactly
        // one.
        widgets.add(Widgets.createSlot(new Point(bounds.x + 164, bounds.y + 28))
                .entries(display.getOutputEntries().getFirst())
                .markOutput());
        return widgets;
    }

    public static final class Display extends BasicDisplay {
        private final CategoryIdentifier<Display> category;
        private final ProcessingTransformationRecipes.View view;

        public Display(ResourceLocation category, ProcessingTransformationRecipes.View view) {
            // Inputs come from a static helper because super must be called first. The recipe id
            // is passed as the optional location, and Optional.of rejects a null id.
            super(inputs(view), List.of(EntryIngredients.of(view.result())), Optional.of(view.id()));
            this.category = CategoryIdentifier.of(category);
            this.view = view;
        }

        private static List<EntryIngredient> inputs(ProcessingTransformationRecipes.View view) {
            List<EntryIngredient> inputs = new ArrayList<>();
            for (Ingredient ingredient : view.itemInputs()) {
                inputs.add(EntryIngredients.ofIngredient(ingredient));
            }
            // Each fluid list becomes one ingredient whose alternatives are its stacks, converted
            // to Architectury fluid stacks with the same fluid, amount and component patch. An
            // empty list yields an ingredient with no entries.
            for (List<FluidStack> fluids : view.fluidInputs()) {
                inputs.add(EntryIngredient.of(fluids.stream().map(fluid ->
                        EntryStacks.of(dev.architectury.fluid.FluidStack.create(
                                fluid.getFluid(), fluid.getAmount(), fluid.getComponentsPatch()))).toList()));
            }
            return inputs;
        }

        @Override
        public CategoryIdentifier<Display> getCategoryIdentifier() {
            return category;
        }
    }
}
