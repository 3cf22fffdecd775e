// Stand-in for Minecraft: the grid of a shaped recipe (which item each cell takes), written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final List<Predicate<ItemStack>> ingredients;

    /** Cells row by row; a cell's test says which stacks it takes (an empty cell takes only empty). */
    public ShapedRecipePattern(int width, int height, List<Predicate<ItemStack>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Whether the grid matches the pattern cell for cell (the grid must be the pattern's size). */
    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        for (int i = 0; i < ingredients.size(); i++) if (!ingredients.get(i).test(input.getItem(i))) return false;
        return true;
    }
}
