package com.solraro.gadgetsandgizmos.lib.client.tablet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/** Pure layout math for fluid gauges whose draw calls happen outside this helper. */
public final class FluidGaugeLayout {
    private FluidGaugeLayout() {}

    /** Fluid and accumulated amount represented by one gauge segment. */
    public record FluidAmount(FluidStack fluid, long amount) {}

    /** Horizontal fluid segment in interior gauge pixels. */
    public record Segment(FluidAmount contents, int offset, int width) {}

    /** Validate, merge, and deterministically sort contents from NBT rows. */
    public static List<FluidAmount> contents(ListTag rows) {
        Map<ResourceLocation, Long> amounts = new LinkedHashMap<>();
        if (rows == null) return List.of();
        for (int idx = 0; idx < rows.size(); idx++) {
            CompoundTag row = rows.getCompound(idx);
            ResourceLocation id = ResourceLocation.tryParse(row.getString("Id"));
            long amount = row.getLong("Amount");
            // Rows with an unparsable id, a nonpositive amount or an unregistered fluid are
            // skipped.
            if (id == null || amount <= 0L || !BuiltInRegistries.FLUID.containsKey(id)) continue;
            Fluid fluid = BuiltInRegistries.FLUID.get(id);
            if (fluid != Fluids.EMPTY) {
                // Duplicate ids are summed in first-seen order, saturating at Long.MAX_VALUE
                // instead of wrapping negative.
                amounts.merge(id, amount, (first, next) -> first > Long.MAX_VALUE - next ? Long.MAX_VALUE : first + next);
            }
        }
        List<FluidAmount> fluids = new ArrayList<>();
        amounts.forEach((fluidId, fluidAmount) ->
                fluids.add(new FluidAmount(new FluidStack(
                        BuiltInRegistries.FLUID.get(fluidId), 1), fluidAmount)));
        // Largest amount first, with ties ordered by registry id so the result does not depend on
        // row order.
        fluids.sort(Comparator.comparingLong(FluidAmount::amount).reversed()
                .thenComparing(entry -> BuiltInRegistries.FLUID.getKey(
                        entry.fluid().getFluid()).toString()));
        return List.copyOf(fluids);
    }

    /**
     * Partition the filled pixel range among valid fluids in input order.
     *
     * <p>Boundaries follow the cumulative share of the total content. Overflow beyond capacity is
     * capped at the full width without reordering.
     */
    public static List<Segment> segments(List<FluidAmount> fluids, long capacity, int width) {
        // A null list, nonpositive capacity or nonpositive width yields no segments.
        if (fluids == null || capacity <= 0L || width <= 0) return List.of();

        // The total is summed as a double so many large amounts cannot overflow.
        double total = 0;
        for (FluidAmount entry : fluids) {
            if (!valid(entry)) continue;
            total += entry.amount();
        }
        if (total <= 0) return List.of();

        // Any content fills at least 1 pixel, and content over capacity fills exactly width.
        // Example: 250 of 1000 across 40 pixels fills 10.
        int filled = (int) Math.min(width, Math.max(1L, Math.round(
                Math.min(1, total / capacity) * width)));
        List<Segment> segments = new ArrayList<>();
        double cumulative = 0;
        int start = 0;
        for (FluidAmount entry : fluids) {
            if (!valid(entry)) continue;
            cumulative += entry.amount();
            // Each end is the rounded cumulative share, clamped between start and filled, so
            // segments never overlap and the last ends at filled. Zero-width segments can occur.
            // Example: amounts 3 and 1 with filled 10 give ends 8 and 10.
            int end = Math.min(filled, Math.max(start, (int) Math.round(
                    cumulative / total * filled)));
            segments.add(new Segment(entry, start, end - start));
            start = end;
        }
        return List.copyOf(segments);
    }

    private static boolean valid(FluidAmount entry) {
        return entry != null && entry.fluid() != null
                && !entry.fluid().isEmpty() && entry.amount() > 0L;
    }
}
