/*
 * Opens ComputerCraft's built-in ROM resources as read-only script storage, falling back to empty
 * storage.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptEmptyStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.Mount;

import net.minecraft.server.MinecraftServer;

/** Exposes ComputerCraft's ROM resource mount as script file storage, or empty storage if unavailable. */
public final class ComputerCraftRomStorage {
    private ComputerCraftRomStorage() {}

    public static ScriptFileStorage create(MinecraftServer server) {
        Mount mount = ComputerCraftAPI.createResourceMount(server, "computercraft", "lua/rom");
        // A null mount gives empty storage instead of an error, so callers always receive a usable
        // storage.
        return mount == null ? new ScriptEmptyStorage() : new ComputerCraftMountStorage(mount);
    }
}
