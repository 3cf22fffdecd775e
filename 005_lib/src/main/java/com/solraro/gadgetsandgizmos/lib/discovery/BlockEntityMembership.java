/*
 * Keeps a per-level revision counter that goes up whenever a chunk loads or unloads, so a holder
 * of an earlier revision can tell that the set of loaded block entities may have changed. Levels
 * are weak keys and are tracked only after revision has been asked for them once.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class BlockEntityMembership {
    /**
     * A WeakHashMap is not thread-safe, so every access goes through the synchronized methods.
     */
    private static final Map<Level, Long> REVISIONS = new WeakHashMap<>();

    private BlockEntityMembership() {
    }

    public static synchronized long revision(Level level) {
        return level == null ? 0L : REVISIONS.computeIfAbsent(level, ignored -> 0L);
    }

    public static synchronized void changed(Level level) {
        // Levels that have never been queried are not counted, which keeps the map limited to
        // levels someone reads.
        if (level == null || !REVISIONS.containsKey(level)) return;
        REVISIONS.put(level, REVISIONS.get(level) + 1L);
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof Level level) changed(level);
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level) changed(level);
    }
}
