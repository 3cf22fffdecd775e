// Stand-in for Minecraft: the handler on one side of a connection, written from this project's calls; not the real API.
package net.minecraft.network;

public interface PacketListener {
}
