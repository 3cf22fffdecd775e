// Stand-in for EMI: one stack (an item or a fluid with an amount), written from this project's calls; not the real API.
package dev.emi.emi.api.stack;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public final class EmiStack implements EmiIngredient {
    private final Object key;
    private final DataComponentPatch components;
    private final long amount;

    private EmiStack(Object key, DataComponentPatch components, long amount) {
        this.key = key;
        this.components = components;
        this.amount = amount;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack.getItem(), stack.getComponentsPatch(), stack.getCount());
    }

    public static EmiStack of(Fluid fluid, DataComponentPatch components, long amount) {
        return new EmiStack(fluid, components, amount);
    }

    /** The item or fluid. */
    public Object getKey() {
        return key;
    }

    /** The stack as an item stack (empty when it holds a fluid). */
    public ItemStack getItemStack() {
        if (!(key instanceof net.minecraft.world.item.Item item)) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item, (int) amount);
        stack.applyComponents(components);
        return stack;
    }

    public long getAmount() {
        return amount;
    }

    private static final java.util.Map<Object, Comparison> COMPARISONS = new java.util.concurrent.ConcurrentHashMap<>();

    /** How stacks of the key are compared unless a call names a comparison. */
    public static Comparison defaultComparison(Object key) {
        return COMPARISONS.getOrDefault(key, Comparison.defaultComparison());
    }

    public static void setDefaultComparison(Object key, Comparison comparison) {
        COMPARISONS.put(key, comparison);
    }

    /** Same key and equal under the comparison. */
    public boolean isEqual(EmiStack other, Comparison comparison) {
        return other != null && key == other.key && comparison.compare(this, other);
    }

    /** Same key and equal under the key's default comparison. */
    public boolean isEqual(EmiStack other) {
        return other != null && isEqual(other, defaultComparison(key));
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public void render(GuiGraphics draw, int x, int y, float delta) {
    }
}
