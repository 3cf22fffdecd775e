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

    /** Moves the player (plain: at once, nothing is sent). */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

    /** Whether the client knows the payload's channel (the stand-in client knows every one). */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return true;
    }

    public Connection getConnection() {
        return connection;
    }

    private final java.util.List<net.minecraft.network.protocol.Packet<?>> sent = new java.util.ArrayList<>();

    /** Sends a packet to the player (plain: nothing travels; the packets are kept in order). */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent so far. */
    public java.util.List<net.minecraft.network.protocol.Packet<?>> sentPackets() {
        return sent;
    }
}
