// Stand-in for Minecraft: what a recipe slot accepts (a set of item stacks), written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).map(ItemStack::copy).toArray(ItemStack[]::new));
    }

    /** The stacks the ingredient shows. */
    public ItemStack[] getItems() {
        return items;
    }

    /** Accepts a stack of any of its items. */
    @Override
    public boolean test(ItemStack stack) {
        return stack != null && Arrays.stream(items).anyMatch(item -> item.getItem() == stack.getItem());
    }

    public boolean isEmpty() {
        return items.length == 0;
    }
}
