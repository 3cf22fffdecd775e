// Stand-in for NeoForge: access to the running server, written from this project's calls; not the real API.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null: the stand-in's latest made server. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the stand-in MinecraftServer when it is made. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
