/*
 * Builds plain help text for graph resources over 100%. It first builds a catalog from every
 * enabled ComputeUpgradeItem in the item registry whose id is in the given namespace.
 * ComputeBudgetAdvice then turns the report, node and wire counts and that catalog into shortages.
 * Each shortage is written as its percent, usage over capacity, and the excess, followed by
 * alternative upgrade counts with their display names. A single fixed sentence is returned when
 * nothing is short.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.control.ComputeBudget;
import com.solraro.gadgetsandgizmos.lib.control.ComputeBudgetAdvice;
import com.solraro.gadgetsandgizmos.lib.control.ComputeUpgradeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Formats resource shortages with suggestions from the enabled upgrade items of a namespace. */
public final class ComputeBudgetHelp {
    private ComputeBudgetHelp() {
    }

    public static String text(ComputeBudget.Report report, int nodes, int wires, String namespace) {
        List<ComputeBudgetAdvice.Option> catalog = new ArrayList<>();
        // The catalog is rebuilt from the registry on every call, in registry iteration order.
        for (Item candidate : BuiltInRegistries.ITEM) {
            if (candidate instanceof ComputeUpgradeItem upgrade && upgrade.enabled()) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(candidate);
                if (id.getNamespace().equals(namespace)) {
                    catalog.add(new ComputeBudgetAdvice.Option(
                            id.toString(), upgrade.kind(), upgrade.tier(), upgrade.capacity(), upgrade.cores()));
                }
            }
        }
        List<ComputeBudgetAdvice.Shortage> shortages = ComputeBudgetAdvice.shortages(report, nodes, wires, catalog);
        if (shortages.isEmpty()) {
            return "All graph resources are below 100%.";
        }
        StringBuilder text = new StringBuilder(
                "Add upgrades to a connected Compute Module.\nChoose one alternative for each resource below.\n\n");
        for (ComputeBudgetAdvice.Shortage shortage : shortages) {
            // A non-finite percent is shown as "no capacity", and the excess percentage below is
            // then left out.
            String percent = Double.isFinite(shortage.percent())
                    ? String.format(Locale.ROOT, "%.2f%%", shortage.percent()) : "no capacity";
            text.append(shortage.kind()).append(": ").append(percent).append(" used\n");
            text.append("Usage: ").append(amount(shortage.used(), shortage.kind()))
                    .append(" / ").append(amount(shortage.capacity(), shortage.kind())).append('\n');
            text.append("Over 100%: ").append(amount(shortage.excess(), shortage.kind()));
            if (Double.isFinite(shortage.percent())) {
                // The excess percent is clamped at zero, so 137.5 prints " (37.50%)".
                text.append(String.format(Locale.ROOT, " (%.2f%%)", Math.max(0.0D, shortage.percent() - 100.0D)));
            }
            text.append("\nTo get below 100%, add:\n");
            for (ComputeBudgetAdvice.Suggestion alternative : shortage.alternatives()) {
                // Ids were written from registry keys at catalog time, so parsing them here
                // resolves back to the same item.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(alternative.upgrade().id()));
                text.append("  ").append(alternative.count()).append(" x ")
                        .append(new ItemStack(item).getHoverName().getString()).append('\n');
            }
            if (shortage.alternatives().isEmpty()) {
                text.append("  No enabled upgrades are available.\n");
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * This converts a raw amount to display units: CPU values are divided by 1000 as us/tick, RAM
     * by 1048576 as MiB (3145728 gives "3.00 MiB"), and every other kind by 1024 as KiB.
     */
    private static String amount(long value, ComputeUpgradeItem.Kind kind) {
        return switch (kind) {
            case CPU -> String.format(Locale.ROOT, "%.2f us/tick", value / 1_000.0D);
            case RAM -> String.format(Locale.ROOT, "%.2f MiB", value / 1_048_576.0D);
            default -> String.format(Locale.ROOT, "%.2f KiB", value / 1_024.0D);
        };
    }
}
