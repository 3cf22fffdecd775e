// Stand-in for CC: Tweaked: something that sends modem messages from a place, written from this project's calls; not the real API.
package dan200.computercraft.api.network;

public interface PacketSender {
    net.minecraft.world.level.Level getLevel();

    net.minecraft.world.phys.Vec3 getPosition();

    String getSenderID();
}
