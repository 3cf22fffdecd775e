package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The data adapters of block entities, by priority. For a block entity, the highest-priority
 * adapter of its type that supports it is its main adapter; supplemental adapters add their ports
 * beside it. A port belongs to the first adapter (in that order) that declares it.
 */
public final class BlockEntityDataAdapterRegistry {
    private record Entry(int priority, BlockEntityDataAdapter<?> adapter) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private BlockEntityDataAdapterRegistry() {
    }

    /** Adds an adapter; among adapters of equal priority the earlier one comes first. */
    public static synchronized void register(int priority, BlockEntityDataAdapter<?> adapter) {
        ENTRIES.add(new Entry(priority, java.util.Objects.requireNonNull(adapter, "adapter")));
        ENTRIES.sort(Comparator.comparingInt(Entry::priority).reversed());
    }

    /** The ports the block entity can be read through, by id, with their types. */
    public static Map<String, String> readableData(@Nullable BlockEntity target) {
        Map<String, String> out = new LinkedHashMap<>();
        for (BlockEntityDataPort port : ports(target)) out.putIfAbsent(port.id(), port.type());
        return out;
    }

    /** The ports the block entity can be written through, by id, with their types. */
    public static Map<String, String> writableData(@Nullable BlockEntity target) {
        Map<String, String> out = new LinkedHashMap<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (BlockEntityDataPort port : ports(target)) if (seen.add(port.id()) && port.access().canWrite()) out.put(port.id(), port.type());
        return out;
    }

    /** The port's value, or null when no adapter declares it. */
    public static @Nullable GraphValue read(@Nullable BlockEntity target, String name) {
        for (BlockEntityDataAdapter<BlockEntity> adapter : adapters(target)) {
            if (adapter.port(target, name) != null) return adapter.read(target, name);
        }
        return null;
    }

    /** Writes a writable port; false when no adapter declares it writable or the write did nothing. */
    public static boolean write(@Nullable BlockEntity target, String name, GraphValue value) {
        for (BlockEntityDataAdapter<BlockEntity> adapter : adapters(target)) {
            BlockEntityDataPort port = adapter.port(target, name);
            if (port != null) return port.access().canWrite() && adapter.write(target, name, value);
        }
        return false;
    }

    private static List<BlockEntityDataPort> ports(@Nullable BlockEntity target) {
        List<BlockEntityDataPort> out = new ArrayList<>();
        for (BlockEntityDataAdapter<BlockEntity> adapter : adapters(target)) out.addAll(adapter.ports(target));
        return out;
    }

    /** The main adapter of the block entity first, then the supplemental ones. */
    @SuppressWarnings("unchecked")
    private static List<BlockEntityDataAdapter<BlockEntity>> adapters(@Nullable BlockEntity target) {
        List<BlockEntityDataAdapter<BlockEntity>> out = new ArrayList<>();
        if (target == null) return out;
        List<Entry> entries;
        synchronized (BlockEntityDataAdapterRegistry.class) {
            entries = List.copyOf(ENTRIES);
        }
        boolean main = false;
        for (Entry entry : entries) {
            BlockEntityDataAdapter<BlockEntity> adapter = (BlockEntityDataAdapter<BlockEntity>) entry.adapter();
            if (!adapter.targetType().isInstance(target) || !adapter.supports(target)) continue;
            if (adapter.isSupplemental()) out.add(adapter);
            else if (!main) {
                out.add(0, adapter);
                main = true;
            }
        }
        return out;
    }
}
