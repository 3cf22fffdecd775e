// Stand-in for CC: Tweaked: a set of modem receivers; messages go to receivers of the same level within range, written from this project's calls; not the real API.
package dan200.computercraft.api.network;

public interface PacketNetwork {
    void addReceiver(PacketReceiver receiver);

    void removeReceiver(PacketReceiver receiver);

    void transmitSameDimension(Packet packet, double range);

    void transmitInterdimensional(Packet packet);

    /** A network that keeps its receivers in memory and delivers at once. */
    static PacketNetwork create() {
        return new PacketNetwork() {
            private final java.util.Set<PacketReceiver> receivers = java.util.concurrent.ConcurrentHashMap.newKeySet();

            @Override
            public void addReceiver(PacketReceiver receiver) {
                receivers.add(receiver);
            }

            @Override
            public void removeReceiver(PacketReceiver receiver) {
                receivers.remove(receiver);
            }

            @Override
            public void transmitSameDimension(Packet packet, double range) {
                for (PacketReceiver receiver : receivers) {
                    if (receiver.getLevel() != packet.sender().getLevel()) continue;
                    double distance = receiver.getPosition().distanceTo(packet.sender().getPosition());
                    if (distance <= Math.max(range, receiver.getRange())) receiver.receiveSameDimension(packet, distance);
                }
            }

            @Override
            public void transmitInterdimensional(Packet packet) {
                for (PacketReceiver receiver : receivers) receiver.receiveDifferentDimension(packet);
            }
        };
    }
}
