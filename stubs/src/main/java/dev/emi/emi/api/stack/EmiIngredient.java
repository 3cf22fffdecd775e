// Stand-in for EMI: what a slot accepts (one or more stacks), written from this project's calls; not the real API.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.world.item.crafting.Ingredient;

public interface EmiIngredient extends EmiRenderable {
    List<EmiStack> getEmiStacks();

    static EmiIngredient of(Ingredient ingredient) {
        return of(Arrays.stream(ingredient.getItems()).map(EmiStack::of).toList());
    }

    /** The alternatives together; a single one stands for itself. */
    static EmiIngredient of(List<? extends EmiIngredient> list) {
        if (list.size() == 1) return list.get(0);
        List<EmiStack> stacks = new ArrayList<>();
        list.forEach(ingredient -> stacks.addAll(ingredient.getEmiStacks()));
        List<EmiStack> copy = List.copyOf(stacks);
        return new EmiIngredient() {
            @Override
            public List<EmiStack> getEmiStacks() {
                return copy;
            }

            @Override
            public void render(net.minecraft.client.gui.GuiGraphics draw, int x, int y, float delta) {
            }
        };
    }
}
