// Stand-in for CC: Tweaked: something that receives modem messages in range, written from this project's calls; not the real API.
package dan200.computercraft.api.network;

public interface PacketReceiver {
    net.minecraft.world.level.Level getLevel();

    net.minecraft.world.phys.Vec3 getPosition();

    double getRange();

    boolean isInterdimensional();

    void receiveSameDimension(Packet packet, double distance);

    void receiveDifferentDimension(Packet packet);
}
