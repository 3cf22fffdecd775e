/*
 * Tracks which server players have switched the operator bypass on. Every check re-tests
 * permission level 2 and removes a player who fails it, so a lost permission takes effect on the
 * next query, not through an event. All methods lock the class because the backing WeakHashMap has
 * no locking of its own.
 */
package com.solraro.gadgetsandgizmos.lib.access;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator override that skips the registered access providers. It is dropped
 * as soon as the player no longer holds the required permission level.
 */
public final class ProtectionBypass {
    public static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * Weak keys let an entry vanish once its ServerPlayer object is garbage collected, so nothing
     * here keeps a logged-out player reachable.
     */
    private static final Set<ServerPlayer> ENABLED = Collections.newSetFromMap(new WeakHashMap<>());

    private ProtectionBypass() {
    }

    public static synchronized boolean isEnabled(ServerPlayer player) {
        if (player == null || !ENABLED.contains(player)) {
            return false;
        }
        if (player.server == null || !player.hasPermissions(REQUIRED_PERMISSION_LEVEL)) {
            ENABLED.remove(player);
            return false;
        }
        return true;
    }

    public static synchronized boolean isEnabled(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null || ENABLED.isEmpty()) {
            return false;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // The identity check rejects a player object that belongs to a different server instance.
        return player != null && player.server == server && isEnabled(player);
    }

    public static synchronized boolean setEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return false;
        }
        // Returns whether the bypass is on afterwards; disabling, or enabling without the level,
        // removes the player and yields false.
        if (enabled && player.server != null && player.hasPermissions(REQUIRED_PERMISSION_LEVEL)) {
            ENABLED.add(player);
            return true;
        }
        ENABLED.remove(player);
        return false;
    }

    public static synchronized void clear(ServerPlayer player) {
        ENABLED.remove(player);
    }

    public static synchronized void clear(MinecraftServer server) {
        ENABLED.removeIf(player -> player.server == server);
    }
}
