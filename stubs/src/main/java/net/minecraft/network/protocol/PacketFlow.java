// Stand-in for Minecraft: the direction a packet travels, written from this project's calls; not the real API.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
