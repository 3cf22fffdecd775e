// Stand-in for Minecraft: the packet that clears the titles (and with resetTimes, their timings), written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet<ClientGamePacketListener> {
}
