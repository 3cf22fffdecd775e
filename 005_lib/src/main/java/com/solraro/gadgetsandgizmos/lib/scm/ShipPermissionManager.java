package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Per-server ship claims: which sub-level ids a player has claimed, and by whom. */
public final class ShipPermissionManager {
    private static final Map<MinecraftServer, ShipPermissionManager> MANAGERS = new WeakHashMap<>();

    private final Map<UUID, UUID> owners = new ConcurrentHashMap<>();

    private ShipPermissionManager() {
    }

    public static synchronized ShipPermissionManager get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, ignored -> new ShipPermissionManager());
    }

    public boolean isClaimed(UUID ship) {
        return ship != null && owners.containsKey(ship);
    }

    /** An unclaimed ship allows everyone everything; a claimed one allows its owner. */
    public boolean allows(UUID ship, UUID player, ShipPermission permission) {
        UUID owner = ship == null ? null : owners.get(ship);
        return owner == null || owner.equals(player);
    }
}
