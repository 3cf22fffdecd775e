// Stand-in for Minecraft: the client's handler of in-game packets, written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener extends net.minecraft.network.PacketListener {
}
