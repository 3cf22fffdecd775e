// Stand-in for NeoForge: which payload channels the connected peer knows, written from this project's calls; not the real API.
package net.neoforged.neoforge.network.registration;

public final class NetworkRegistry {
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> CHANNELS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private NetworkRegistry() {
    }

    /** Records that the peer negotiated this payload channel (what the host's handshake does). */
    public static void addChannel(net.minecraft.resources.ResourceLocation id) {
        CHANNELS.add(id);
    }

    public static boolean hasChannel(net.minecraft.client.multiplayer.ClientPacketListener listener, net.minecraft.resources.ResourceLocation id) {
        return listener != null && CHANNELS.contains(id);
    }

    public static boolean hasChannel(net.minecraft.network.Connection connection, net.minecraft.resources.ResourceLocation id) {
        return connection != null && CHANNELS.contains(id);
    }
}
