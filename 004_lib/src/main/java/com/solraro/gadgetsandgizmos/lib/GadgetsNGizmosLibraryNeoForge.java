/*
 * Wires the library into the NeoForge lifecycle. The constructor sets up particles, configs,
 * residency tracking and timed item transformations, binds the optional subscribers its module
 * manifest lists, then subscribes static handlers on the game bus. Cached state is scoped to match what it depends on: the worker recipe catalog is dropped on
 * tag reload and at server stop and prepared at server start; per-server caches are cleared at
 * stop, per-player state at logout, and storage network caches on any server-side chunk unload.
 * Buffered block entity data and payload transfers are flushed once per server tick.
 */
package com.solraro.gadgetsandgizmos.lib;

import com.solraro.gadgetsandgizmos.lib.access.ProtectionBypass;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectParticles;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import com.solraro.gadgetsandgizmos.lib.config.GadgetsNGizmosLibraryConfigs;
import com.solraro.gadgetsandgizmos.lib.discovery.SableSubLevelResidency;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.solraro.gadgetsandgizmos.lib.network.BlockEntityDataSync;
import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerRecipeCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("gadgetsngizmos")
public final class GadgetsNGizmosLibraryNeoForge {
    public GadgetsNGizmosLibraryNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        ColorEffectParticles.register(modEventBus);
        GadgetsNGizmosLibraryConfigs.register(modContainer);
        SableSubLevelResidency.bootstrap();
        // Sable-aware world spaces, once Sable is loaded (the manifest's requires line gates it).
        OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.physics.SableWorldSpaces", "register");
        TimedItemTransformations.register();
        OptionalModules.registerSubscribers(modEventBus, false);
        // Guided tutorials: their payloads and data reload listeners, and /gizmos <players> reset_tutorials.
        com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(com.solraro.gadgetsandgizmos.lib.tutorial.TutorialCommands::register);

        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStarted);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onServerStopped);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(GadgetsNGizmosLibraryNeoForge::onChunkUnloaded);
        // LOWEST priority makes the flush run after every higher-priority listener of the same
        // post-tick event, so data they queue during this tick still leaves in this tick instead
        // of waiting a full tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GadgetsNGizmosLibraryNeoForge::onServerTick);
    }

    /**
     * Tag reloads can happen while a server is running, so the catalog is discarded each time
     * rather than only at stop.
     */
    private static void onTagsUpdated(TagsUpdatedEvent evt) { WorkerRecipeCatalog.invalidate(); }

    private static void onServerStarted(ServerStartedEvent evt) {
        // Lookup is prepared against the overworld level only.
        WorkerRecipeCatalog.prepareLookup(evt.getServer().overworld());
    }

    private static void onServerStopped(ServerStoppedEvent evt) {
        WorkerRecipeCatalog.invalidate();
        // Each clear receives the stopping server, so per-server state is released before another
        // world is started in the same process.
        ProtectionBypass.clear(evt.getServer());
        ContainerStorageNetworks.clear(evt.getServer());
        BlockEntityDataSync.clear(evt.getServer());
        PayloadTransferChannel.clear(evt.getServer());
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent evt) {
        // The event entity is typed as a generic player; only a server player has the network
        // connection whose pending transfers must be dropped.
        if (evt.getEntity() instanceof ServerPlayer player) {
            ProtectionBypass.clear(player);
            PayloadTransferChannel.clear(player.connection.getConnection());
        }
    }

    private static void onChunkUnloaded(ChunkEvent.Unload evt) {
        // Unload events also fire for client levels, which hold no storage networks, so those are
        // ignored.
        if (!evt.getLevel().isClientSide()) ContainerStorageNetworks.invalidate();
    }

    private static void onServerTick(ServerTickEvent.Post evt) {
        BlockEntityDataSync.flush(evt.getServer());
        PayloadTransferChannel.flush(evt.getServer());
    }
}
