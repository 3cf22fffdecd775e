// Stand-in for Minecraft: the packet that sets the title fade and stay ticks, written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
