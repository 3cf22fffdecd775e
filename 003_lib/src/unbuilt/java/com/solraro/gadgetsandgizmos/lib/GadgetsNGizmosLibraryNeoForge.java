/*
 * Mod entry point that registers configs, boots shared services at construction, and hooks
 * game-bus events to keep server-scoped state in step with the server lifecycle. The worker recipe
 * lookup is prepared against the overworld when a server starts and invalidated when tags update
 * or the server stops. On stop it also clears ProtectionBypass and ContainerStorageNetworks for
 * that server, and on logout it clears ProtectionBypass for that player.
 */
package com.solraro.gadgetsandgizmos.lib;

import com.solraro.gadgetsandgizmos.lib.access.ProtectionBypass;
import com.solraro.gadgetsandgizmos.lib.config.GadgetsNGizmosLibraryConfigs;
import com.solraro.gadgetsandgizmos.lib.discovery.SableSubLevelResidency;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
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

@Mod("gadgetsngizmos")
public final class GadgetsNGizmosLibraryNeoForge {
    public GadgetsNGizmosLibraryNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        GadgetsNGizmosLibraryConfigs.register(modContainer);
        SableSubLevelResidency.bootstrap();
        TimedItemTransformations.register();
        // These are game events, so they go on NeoForge.EVENT_BUS rather than the mod event bus
        // passed to the constructor.
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStopped);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onPlayerLoggedOut);
    }

    // Tags changed, so the cached recipe lookup is stale.
    private static void onTagsUpdated(TagsUpdatedEvent evt) {
        WorkerRecipeCatalog.invalidate();
    }

    private static void onServerStarted(ServerStartedEvent evt) {
        // The lookup is prepared against the overworld of the server that just started.
        WorkerRecipeCatalog.prepareLookup(evt.getServer().overworld());
    }

    private static void onServerStopped(ServerStoppedEvent evt) {
        // Invalidating on stop means a later server in the same session never reuses this server's
        // lookup.
        WorkerRecipeCatalog.invalidate();
        ProtectionBypass.clear(evt.getServer());
        ContainerStorageNetworks.clear(evt.getServer());
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent evt) {
        // The logout event's entity is a general Player, and the pattern match limits the clear to
        // server-side players.
        if (evt.getEntity() instanceof ServerPlayer player) {
            ProtectionBypass.clear(player);
        }
    }
}
