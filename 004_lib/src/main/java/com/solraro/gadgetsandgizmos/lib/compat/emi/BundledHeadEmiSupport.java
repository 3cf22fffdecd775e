/*
 * Makes EMI tell player heads apart by their bundled supporter texture and adds one index entry
 * per textured variant that the index lacks.
 */
package com.solraro.gadgetsandgizmos.lib.compat.emi;

import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiStack;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** EMI availability indexing and comparison for bundled supporter heads. */
public final class BundledHeadEmiSupport {
    private BundledHeadEmiSupport() {}

    public static void register(EmiRegistry registry, Collection<ItemStack> variants) {
        // Wraps the player head's previous comparison, so heads without a texture still compare as
        // they did before.
        registry.setDefaultComparison(Items.PLAYER_HEAD, BundledHeadEmiSupport::withFallback);
        for (ItemStack stack : variants) {
            if (BundledSupporterHeadStack.texture(stack) == null) continue;
            EmiStack variant = EmiStack.of(stack.copy());
            // A variant is added only when no indexed stack matches it with components compared,
            // which keeps duplicates out. Stacks without a texture are skipped.
            boolean exists = EmiApi.getIndexStacks().stream()
                .anyMatch(existing -> existing.isEqual(variant, Comparison.compareComponents()));
            if (!exists) registry.addEmiStack(variant);
        }
    }

    public static Comparison withFallback(Comparison prev) {
        Objects.requireNonNull(prev, "prev");
        return Comparison.of(
            (a, b) -> {
                ResourceLocation first = BundledSupporterHeadStack.texture(a.getItemStack());
                ResourceLocation second = BundledSupporterHeadStack.texture(b.getItemStack());
                // If either stack has a texture, only the textures decide. A textured head never
                // equals a plain one. The hash uses the texture alone, which is 0 for plain heads,
                // so equal stacks always share a hash.
                return first == null && second == null ? prev.compare(a, b) : Objects.equals(first, second);
            },
            stack -> Objects.hashCode(BundledSupporterHeadStack.texture(stack.getItemStack()))
        );
    }
}
