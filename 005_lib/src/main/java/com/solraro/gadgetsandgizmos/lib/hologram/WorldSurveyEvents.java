/*
 * Connects server-level events to WorldSurveyApi: loading or unloading a chunk invalidates that
 * chunk's cached entry and any memoized surveys covering it, and unloading a level drops that
 * level's whole cache, releasing section listeners. Client-side levels are ignored, since only
 * ServerLevel instances are handled.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Invalidates cached survey chunks on chunk load and unload, and drops a level's cache when it unloads.
 */
@OptionalSubscriber(modid = "gadgetsngizmos")
final class WorldSurveyEvents {
    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WorldSurveyApi.invalidate(level, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WorldSurveyApi.invalidate(level, event.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WorldSurveyApi.forget(level);
        }
    }
}
