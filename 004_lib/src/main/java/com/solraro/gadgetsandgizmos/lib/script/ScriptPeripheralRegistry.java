package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A global registry of factories that turn a block entity and a side into a binding. resolve asks
 * the factories from highest priority down, and the first non-null binding wins.
 */
public final class ScriptPeripheralRegistry {
    @FunctionalInterface
    public interface Factory {
        ScriptPeripheralBinding resolve(BlockEntity target, Direction side);
    }

    private record Entry(ResourceLocation id, int priority, Factory factory) {
    }

    /**
     * A copy-on-write list lets resolve iterate without locking while register is synchronized.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private ScriptPeripheralRegistry() {
    }

    public static synchronized void register(ResourceLocation id, int priority, Factory factory) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(factory);
        // Each id may be registered only once.
        if (ENTRIES.stream().anyMatch(entry -> entry.id.equals(id)))
            throw new IllegalArgumentException("Duplicate script peripheral provider: " + id);
        ENTRIES.add(new Entry(id, priority, factory));
        // The sort is stable, so providers with equal priority keep their registration order.
        ENTRIES.sort(Comparator.comparingInt(Entry::priority).reversed());
    }

    public static ScriptPeripheralBinding resolve(BlockEntity target, Direction side) {
        for (Entry entry : ENTRIES) {
            ScriptPeripheralBinding binding = entry.factory.resolve(target, side);
            if (binding != null) return binding;
        }
        return null;
    }
}
