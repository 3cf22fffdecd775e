// Stand-in for Minecraft: a packet handled by a listener of type T, written from this project's calls; not the real API.
package net.minecraft.network.protocol;

public interface Packet<T extends net.minecraft.network.PacketListener> {
}
