// Stand-in for Minecraft: a network connection to one player or server, written from this project's calls; not the real API.
package net.minecraft.network;

/** Plain: no bytes travel; it keeps whether it is open and the listener that handles it. */
public class Connection {
    private PacketListener listener;
    private final boolean connected = true;

    public boolean isConnected() {
        return connected;
    }

    public PacketListener getPacketListener() {
        return listener;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }
}
