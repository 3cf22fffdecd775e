/*
 * Mod entry point that registers configs, boots sub-level residency and timed item
 * transformations, then hooks four game-bus events. The worker recipe catalog is invalidated on
 * every tag reload and server stop, and its lookup is prepared from the overworld once the server
 * has started. Protection bypass flags are cleared for a player on logout and for a whole server
 * on stop.
 */
package com.solraro.gadgetsandgizmos.lib;

import com.solraro.gadgetsandgizmos.lib.access.ProtectionBypass;
import com.solraro.gadgetsandgizmos.lib.config.GadgetsNGizmosLibraryConfigs;
import com.solraro.gadgetsandgizmos.lib.discovery.SableSubLevelResidency;
import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerRecipeCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod(GadgetsNGizmosLibrary.MOD_ID)
public final class GadgetsNGizmosLibraryNeoForge {
    public GadgetsNGizmosLibraryNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        GadgetsNGizmosLibraryConfigs.register(modContainer);
        SableSubLevelResidency.bootstrap();
        TimedItemTransformations.register();
        // These are game events, so they go on NeoForge.EVENT_BUS, and the modEventBus parameter
        // is not used.
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStopped);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onPlayerLoggedOut);
    }

    private static void onTagsUpdated(TagsUpdatedEvent evt) {
        WorkerRecipeCatalog.invalidate();
    }

    private static void onServerStarted(ServerStartedEvent evt) {
        WorkerRecipeCatalog.prepareLookup(evt.getServer().overworld());
    }

    private static void onServerStopped(ServerStoppedEvent evt) {
        // Clearing both on stop keeps catalog data and bypass flags from carrying over into the
        // next server started in the same process.
        WorkerRecipeCatalog.invalidate();
        ProtectionBypass.clear(evt.getServer());
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            ProtectionBypass.clear(player);
        }
    }
}
