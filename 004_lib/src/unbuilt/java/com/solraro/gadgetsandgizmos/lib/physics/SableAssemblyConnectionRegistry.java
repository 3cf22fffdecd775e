/*
 * Keeps a global table of adapters that turn matching block entities on a Sable server sub-level
 * into SableAssemblyConnection values. Registration and removal are synchronized and bump a
 * revision counter, so callers can detect table changes by comparing revisions. connections
 * snapshots the table under the lock, collects only the block entities that some filter accepts,
 * then asks every adapter whose filter matches for its contributions.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SableAssemblyConnectionRegistry {
    /**
     * Insertion order fixes the order in which adapters run and in which their results appear.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Changes on each successful register or unregister and is read under the class lock.
     */
    private static long revision;

    private SableAssemblyConnectionRegistry() {
    }

    /**
     * Registers a discovery hook for one block-entity family. Each id may be registered only once.
     */
    public static synchronized void register(
            final ResourceLocation id,
            final Predicate<BlockEntity> filter,
            final Adapter adapter)
    {
        java.util.Objects.requireNonNull(id, "id");
        final Entry entry = new Entry(
                java.util.Objects.requireNonNull(filter, "filter"),
                java.util.Objects.requireNonNull(adapter, "adapter"));

        // putIfAbsent leaves the earlier entry in place, so a duplicate id throws without changing
        // the table or the revision.
        if (ENTRIES.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Assembly adapter already registered: " + id);
        }

        revision++;
    }

    /** Removes an adapter. */
    public static synchronized void unregister(final ResourceLocation id) {
        // An unknown id is ignored and leaves the revision unchanged.
        if (ENTRIES.remove(id) != null) {
            revision++;
        }
    }

    public static synchronized long revision() {
        return revision;
    }

    /**
     * Returns every adapter contribution from the block entities of one Sable body.
     */
    public static List<SableAssemblyConnection> connections(final ServerSubLevel owner) {
        if (owner == null || owner.isRemoved()) {
            return List.of();
        }

        final List<Entry> entries;
        synchronized (SableAssemblyConnectionRegistry.class) {
            // The snapshot lets adapters run outside the lock; registrations made during this call
            // are not seen by it.
            entries = List.copyOf(ENTRIES.values());
        }
        if (entries.isEmpty()) {
            return List.of();
        }

        final List<SableAssemblyConnection> result = new ArrayList<>();
        for (final BlockEntity blockEntity : SubLevelBlockEntityCollector.getBlockEntities(
                owner,
                candidate -> entries.stream().anyMatch(entry -> entry.filter()
                        .test(candidate)))) {
            for (final Entry entry : entries) {
                // A block entity that matches several filters goes to each of those adapters, so
                // one entity may contribute several times.
                if (!entry.filter().test(blockEntity)) {
                    continue;
                }

                final Collection<SableAssemblyConnection> connections =
                        entry.adapter().connections(owner, blockEntity);
                // Null collections and null elements from an adapter are dropped; the returned
                // list is unmodifiable.
                if (connections != null) {
                    connections.stream().filter(java.util.Objects::nonNull).forEach(result::add);
                }
            }
        }

        return List.copyOf(result);
    }

    @FunctionalInterface
    public interface Adapter {
        Collection<SableAssemblyConnection> connections(
                ServerSubLevel owner,
                BlockEntity blockEntity);
    }

    private record Entry(
            Predicate<BlockEntity> filter,
            Adapter adapter)
    {
    }
}
