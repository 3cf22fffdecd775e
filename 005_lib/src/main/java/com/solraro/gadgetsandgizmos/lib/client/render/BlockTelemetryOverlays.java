/*
 * Keeps a registry of diagnostic text providers keyed by id and returns the first non-empty line
 * list for a block entity.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Diagnostic text providers, asked in descending priority. The first non-empty result wins. */
public final class BlockTelemetryOverlays {
    /**
     * Keeps registration order, which decides ties between providers of equal priority.
     */
    private static final Map<ResourceLocation, Entry> PROVIDERS = new LinkedHashMap<>();

    private BlockTelemetryOverlays() {
    }

    public static void register(
        final ResourceLocation id,
        final BiFunction<BlockEntity, String, List<Component>> provider
    ) {
        // Registers the provider at the default priority of 0.
        register(id, 0, provider);
    }

    public static void register(
        final ResourceLocation id,
        final int priority,
        final BiFunction<BlockEntity, String, List<Component>> provider
    ) {
        // A duplicate id throws and keeps the first provider; a null provider also throws.
        if (PROVIDERS.putIfAbsent(id, new Entry(priority, Objects.requireNonNull(provider))) != null) {
            throw new IllegalArgumentException("Duplicate block telemetry overlay " + id);
        }
    }

    public static List<Component> lines(final BlockEntity blockEntity, final String namespace) {
        if (blockEntity == null) {
            return List.of();
        }
        // Sorted on every call. The stable sort keeps equal priorities in registration order, so
        // priorities 5, 0, 0 run the 5 first, then the two zeros as registered.
        for (final Entry entry : PROVIDERS.values().stream()
            .sorted(Comparator.comparingInt(Entry::priority).reversed())
            .toList()) {
            final List<Component> result = entry.provider.apply(blockEntity, namespace);
            if (result != null && !result.isEmpty()) {
                // Returns an immutable copy, so later changes to the provider's list do not show
                // through.
                return List.copyOf(result);
            }
        }
        return List.of();
    }

    private record Entry(int priority, BiFunction<BlockEntity, String, List<Component>> provider) {
    }
}
