// Stand-in for Minecraft: the packet that sets the title a player's screen shows, written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
