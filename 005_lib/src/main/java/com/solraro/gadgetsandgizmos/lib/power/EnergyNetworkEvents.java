/*
 * Listens for block, chunk, level and server events and drops cached topology so that the next use
 * rebuilds it. Single block changes invalidate only around that position. Chunk and level changes
 * invalidate every energy network of the level and the container storage networks, and a server
 * stop clears everything. The power grid connectors are updated too, but only while the powergrid
 * mod is loaded.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridDeviceConnectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", inferDependencies = false)
public final class EnergyNetworkEvents {
    private EnergyNetworkEvents() {
    }

    // Neighbour updates identify the changed boundary precisely.
    @SubscribeEvent
    public static void neighbours(BlockEvent.NeighborNotifyEvent event) {
        // Client levels are skipped; EnergyNetwork never routes on the client side.
        if (event.getLevel() instanceof Level level && !level.isClientSide) {
            EnergyNetwork.invalidate(level, event.getPos());
            if (powerGrid()) PowerGridDeviceConnectors.invalidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide) {
            EnergyNetwork.invalidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void broken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide) {
            EnergyNetwork.invalidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        changed(event.getLevel(), false);
    }

    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        changed(event.getLevel(), false);
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        changed(event.getLevel(), true);
    }

    /**
     * finalMembership is true only for a level unload, where the power grid connectors forget the
     * level instead of being invalidated for it.
     */
    private static void changed(Object world, boolean finalMembership) {
        if (world instanceof Level level && !level.isClientSide) {
            MinecraftServer server = level.getServer();
            if (server != null && !server.isSameThread()) {
                // The shared network caches are only touched on the server
                // thread, so hand the update over to it.
                server.execute(() -> changed(world, finalMembership));
                return;
            }
            // A chunk load or unload can add or remove ports anywhere along its edge, so the whole
            // level's networks are dropped rather than searched.
            EnergyNetwork.invalidate(level);
            ContainerStorageNetworks.invalidate();
            if (powerGrid()) {
                if (finalMembership) PowerGridDeviceConnectors.forget(level);
                else PowerGridDeviceConnectors.invalidate(level, null);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Levels are held weakly, but every cached network is dropped anyway
        // once the server stops.
        EnergyNetwork.clear();
        if (powerGrid()) PowerGridDeviceConnectors.clear();
    }

    /**
     * The mod check runs on every call; its result is not stored.
     */
    private static boolean powerGrid() {
        return MixinCompatibility.isModLoaded("powergrid");
    }
}
