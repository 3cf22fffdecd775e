package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * A per-level count of assembly topology changes: it moves whenever a body joins, leaves or is
 * re-linked (the set of the level's bodies is part of it), so caches built from the topology
 * know to rebuild. The adapter registry's own
 * revision is part of it, so registering an adapter invalidates every level.
 */
public final class SableAssemblyTopologyInvalidation {
    private static final Map<Level, Long> REVISIONS = new WeakHashMap<>();

    private SableAssemblyTopologyInvalidation() {
    }

    /** The level's current revision. */
    public static synchronized long revision(Level level) {
        long own = level == null ? 0L : REVISIONS.getOrDefault(level, 0L);
        long bodies = 0L;
        for (var body : SableLevelApi.subLevels(level)) bodies = bodies * 31L + body.getUniqueId().hashCode();
        return (own * 31L + SableAssemblyConnectionRegistry.revision()) * 31L + bodies;
    }

    /** Marks the level's topology changed. */
    public static synchronized void invalidate(Level level) {
        if (level != null) REVISIONS.merge(level, 1L, Long::sum);
    }
}
