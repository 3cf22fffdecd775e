package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Factories, by id, that find the control probes of a block entity for a ship controller. A
 * higher priority is asked first; a factory whose probes suppress the fallbacks ends the search.
 */
public final class ScmControlProbeRegistry {
    private static final Map<ResourceLocation, Entry> FACTORIES = new LinkedHashMap<>();

    private ScmControlProbeRegistry() {
    }

    /** What a factory is told besides the block entity. */
    public record Context(ScmTarget target) {
    }

    @FunctionalInterface
    public interface Factory {
        List<? extends ScmControlProbe> create(BlockEntity entity, Context ctx);
    }

    private record Entry(ResourceLocation id, int priority, Factory factory) {
    }

    /** Adds a factory; an id may be registered once. */
    public static synchronized void register(ResourceLocation id, int priority, Factory factory) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(factory, "factory");
        if (FACTORIES.putIfAbsent(id, new Entry(id, priority, factory)) != null) {
            throw new IllegalStateException("Control probe factory already registered: " + id);
        }
    }

    /** The probes of a block entity, from the highest-priority factories down. */
    public static List<ScmControlProbe> probes(BlockEntity entity, ScmTarget target) {
        List<Entry> entries;
        synchronized (ScmControlProbeRegistry.class) {
            entries = new ArrayList<>(FACTORIES.values());
        }
        entries.sort(Comparator.comparingInt(Entry::priority).reversed());
        List<ScmControlProbe> out = new ArrayList<>();
        Context ctx = new Context(target);
        for (Entry entry : entries) {
            List<? extends ScmControlProbe> found = entry.factory().create(entity, ctx);
            if (found == null) continue;
            out.addAll(found);
            if (found.stream().anyMatch(ScmControlProbe::suppressesFallbackProbes)) break;
        }
        return out;
    }
}
