/*
 * Describes what the CC integration needs from a script computer's host: its server, level, world
 * position and peripheral, optional media volumes, a per-player access check and a way to publish
 * a terminal snapshot.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeResources;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import dan200.computercraft.api.peripheral.IPeripheral;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Host of a script computer as seen from the CC integration.
public interface ComputerScriptHost {
    MinecraftServer server();
    Level level();
    Vec3 worldPosition();
    IPeripheral peripheral();
    /// Media volumes available to this host; none by default.
    default List<ComputeResources.Volume> media() throws IOException { return List.of(); }
    /// Whether the player may access this host.
    boolean canAccess(ServerPlayer player);
    /**
     * Publishes a terminal snapshot under a string key, attributed to the publisher's UUID.
     */
    void publishMonitor(String key, UUID publisher, ScriptTerminal terminal);
}
