/*
 * Collects target-media stacks from enabled, non-removed upgrade modules in a stable
 * dimension-then-position order, reads each stack into a list and folds those lists together with
 * the supplied merge function. An instance caches the per-stack lists and the merged snapshot, so
 * read rebuilds only when some stack's list changed and bumps revision only when the merged result
 * differs.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ComputeTargetMedia<T> {
    private final Function<ItemStack, List<T>> reader;
    private final BinaryOperator<List<T>> merge;
    /**
     * Per-stack lists from the previous read; comparing them first skips merging when nothing
     * changed.
     */
    private List<List<T>> sources = List.of();
    private List<T> snapshot = List.of();
    private long revision;
    private boolean hasMedia;

    public ComputeTargetMedia(
            Function<ItemStack, List<T>> reader, BinaryOperator<List<T>> merge) {
        this.reader = Objects.requireNonNull(reader);
        this.merge = Objects.requireNonNull(merge);
    }

    public static List<ItemStack> stacks(List<? extends UpgradeModule> modules) {
        var sorted = new ArrayList<UpgradeModule>(modules);
        // Modules outside a block entity, or in one with no level, sort under the empty dimension
        // name and BlockPos.ZERO.
        sorted.sort(Comparator
                .comparing((UpgradeModule module) -> module instanceof BlockEntity blockEntity
                        && blockEntity.getLevel() != null
                        ? blockEntity.getLevel().dimension().location().toString()
                        : "")
                .thenComparing(module ->
                        module instanceof BlockEntity blockEntity
                                ? blockEntity.getBlockPos()
                                : BlockPos.ZERO));
        var result = new ArrayList<ItemStack>();
        for (var module : sorted) {
            if (!module.enabled()
                    || module instanceof BlockEntity blockEntity && blockEntity.isRemoved())
                continue;
            for (var stack : module.targetMedia()) {
                if (stack != null && !stack.isEmpty()) result.add(stack);
            }
        }
        return List.copyOf(result);
    }

    public List<T> read(List<? extends UpgradeModule> modules) {
        var stacks = stacks(modules);
        // Updated on every read, even when the cached snapshot is returned.
        hasMedia = !stacks.isEmpty();
        var updatedSources = new ArrayList<List<T>>(stacks.size());
        for (var stack : stacks) updatedSources.add(List.copyOf(reader.apply(stack)));
        if (sources.equals(updatedSources)) return snapshot;
        sources = List.copyOf(updatedSources);
        var combined = List.<T>of();
        // Folds left from an empty list, so with sources [a, b] the result is merge(merge([], a),
        // b).
        for (var source : sources) combined = merge.apply(combined, source);
        // A changed source that merges to the same result keeps the old snapshot and revision.
        if (!snapshot.equals(combined)) {
            snapshot = List.copyOf(combined);
            revision++;
        }
        return snapshot;
    }

    public List<T> snapshot() {
        return snapshot;
    }

    public long revision() {
        return revision;
    }

    public boolean hasMedia() {
        return hasMedia;
    }
}
