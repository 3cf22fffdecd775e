/*
 * Tracks closeable resources for each running server and closes them all when that server stops.
 * register and unregister edit an identity-keyed map of identity sets under the class lock. The
 * stopping handler takes a server's whole set out under the same lock, then closes each entry
 * outside it. It logs each failure so that one bad close does not stop the rest.
 */
package com.solraro.gadgetsandgizmos.lib.lifecycle;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ServerResources {
    private static final Map<MinecraftServer, Set<AutoCloseable>> RESOURCES = new IdentityHashMap<>();

    private ServerResources() {
    }

    public static synchronized void register(MinecraftServer server, AutoCloseable resource) {
        Objects.requireNonNull(server);
        Objects.requireNonNull(resource);
        // Identity sets mean that registering the same instance twice fails, while distinct but
        // equal resources are both kept.
        if (!RESOURCES.computeIfAbsent(server, key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(resource)) {
            throw new IllegalArgumentException("Server resource is already registered");
        }
    }

    public static synchronized void unregister(MinecraftServer server, AutoCloseable resource) {
        Set<AutoCloseable> resources = RESOURCES.get(server);
        if (resources == null) {
            return;
        }

        resources.remove(resource);
        // Dropping the empty set keeps servers with nothing registered out of the map.
        if (resources.isEmpty()) {
            RESOURCES.remove(server);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent evt) {
        Set<AutoCloseable> resources;
        synchronized (ServerResources.class) {
            // Removing the set under the lock means a resource registered after this point is not
            // closed by this pass.
            resources = RESOURCES.remove(evt.getServer());
        }

        if (resources == null) {
            return;
        }

        for (AutoCloseable resource : resources) {
            try {
                resource.close();
            } catch (Exception err) {
                LogUtils.getLogger().error("Failed to close a server resource", err);
            }
        }
    }
}
