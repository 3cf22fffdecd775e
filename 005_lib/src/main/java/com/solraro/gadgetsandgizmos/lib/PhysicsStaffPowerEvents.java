/*
 * Forwards server lifecycle events to the tracker for that server. After every server tick the
 * tracker advances one step. When the server stops, the tracker begins its shutdown and then the
 * world power registry for that server is cleared.
 */
package com.solraro.gadgetsandgizmos.lib;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.compat.PhysicsStaffPowerTracker;
import com.solraro.gadgetsandgizmos.lib.compat.PhysicsStaffWorldPowerRegistry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@OptionalSubscriber(modid = "gadgetsngizmos")
public final class PhysicsStaffPowerEvents {
    private PhysicsStaffPowerEvents() {
    }

    @SubscribeEvent
    public static void postServerTick(ServerTickEvent.Post event) {
        PhysicsStaffPowerTracker.get(event.getServer()).tick(event.getServer());
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        // Shutdown is begun on the tracker before the registry is cleared, and both calls run on
        // every stop.
        PhysicsStaffPowerTracker.get(event.getServer()).beginShutdown(event.getServer());
        PhysicsStaffWorldPowerRegistry.clear(event.getServer());
    }
}
