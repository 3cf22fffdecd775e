// Stand-in for Minecraft: the players on a server, written from this project's calls; not the real API.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** The server's view distance in chunks (the default). */
    public int getViewDistance() {
        return 10;
    }

    /** Sends the message to every player (as a system message). */
    public void broadcastSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }
}
