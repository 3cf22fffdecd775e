/*
 * Keeps a static map from server to staff id to an insertion-ordered set of power sources.
 * register adds a source, and unregister removes it and prunes emptied sets and server entries.
 * find returns the earliest-registered source still present, and clear drops everything for one
 * server.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Per-server registry of Physics Staff world power sources, keyed by staff id. */
public final class PhysicsStaffWorldPowerRegistry {
  private static final Map<MinecraftServer, Map<UUID, Set<PhysicsStaffWorldPowerSource>>> SOURCES =
      new HashMap<>();

  private PhysicsStaffWorldPowerRegistry() {}

  public static void register(MinecraftServer server, PhysicsStaffWorldPowerSource source) {
    // A null server, source or staff id is ignored, and adding an equal source twice leaves one
    // entry.
    if (server == null || source == null || source.physicsStaffId() == null) return;
    SOURCES
        .computeIfAbsent(server, ignored -> new HashMap<>())
        .computeIfAbsent(source.physicsStaffId(), ignored -> new LinkedHashSet<>())
        .add(source);
  }

  public static void unregister(MinecraftServer server, PhysicsStaffWorldPowerSource source) {
    if (server == null || source == null || source.physicsStaffId() == null) return;
    Map<UUID, Set<PhysicsStaffWorldPowerSource>> bySession = SOURCES.get(server);
    if (bySession == null) return;
    Set<PhysicsStaffWorldPowerSource> sources = bySession.get(source.physicsStaffId());
    if (sources == null) return;
    sources.remove(source);
    // Empty levels are pruned so later lookups find null instead of empty containers.
    if (sources.isEmpty()) bySession.remove(source.physicsStaffId());
    if (bySession.isEmpty()) SOURCES.remove(server);
  }

  public static PhysicsStaffWorldPowerSource find(MinecraftServer server, UUID staffId) {
    if (server == null || staffId == null) return null;
    Map<UUID, Set<PhysicsStaffWorldPowerSource>> bySession = SOURCES.get(server);
    if (bySession == null) return null;
    Set<PhysicsStaffWorldPowerSource> sources = bySession.get(staffId);
    // Takes the first source in registration order: if A then B registered and A was unregistered,
    // B is returned.
    return sources == null || sources.isEmpty() ? null : sources.iterator().next();
  }

  public static void clear(MinecraftServer server) {
    if (server != null) SOURCES.remove(server);
  }
}
