// Stand-in for Minecraft: the server's handler of one player's in-game connection, written from this project's calls; not the real API.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Sends a packet to the player (plain: nothing travels). */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
    }
}
