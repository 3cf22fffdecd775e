// Stand-in for CC: Tweaked: the API entry point mods register their additions with, written from this project's calls; not the real API.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.impl.GenericSources;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {
    }

    /** The installed CC: Tweaked version (the stand-in's). */
    public static String getInstalledVersion() {
        return "1.0.0";
    }

    /** A read-only mount of the data pack resources under domain/subPath (the stand-in finds none, so null). */
    public static dan200.computercraft.api.filesystem.Mount createResourceMount(net.minecraft.server.MinecraftServer server, String domain, String subPath) {
        return null;
    }

    private static final java.util.Map<net.minecraft.server.MinecraftServer, dan200.computercraft.api.network.PacketNetwork> WIRELESS = new java.util.WeakHashMap<>();

    /** The server's wireless (ender and wireless modem) network. */
    public static synchronized dan200.computercraft.api.network.PacketNetwork getWirelessNetwork(net.minecraft.server.MinecraftServer server) {
        return WIRELESS.computeIfAbsent(server, ignored -> dan200.computercraft.api.network.PacketNetwork.create());
    }

    /** Adds a generic source's Lua functions to the objects its methods take. */
    public static void registerGenericSource(GenericSource source) {
        GenericSources.register(source);
    }
}
