// Stand-in for Minecraft client: the client's connection to the server (its online player list), written from this project's calls; not the real API.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
    /** The registries the server sent. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.EMPTY;
    }
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }
}
