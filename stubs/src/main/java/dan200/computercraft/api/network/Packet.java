// Stand-in for CC: Tweaked: a modem message in flight, written from this project's calls; not the real API.
package dan200.computercraft.api.network;

public record Packet(int channel, int replyChannel, Object payload, PacketSender sender) {
}
