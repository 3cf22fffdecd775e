// Stand-in for Minecraft: the light part of a chunk packet, written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

/**
 * Every mask and list starts empty here; the game's class fills them from the light engine.
 */
public class ClientboundLightUpdatePacketData {
    private final java.util.BitSet skyYMask = new java.util.BitSet();
    private final java.util.BitSet blockYMask = new java.util.BitSet();
    private final java.util.BitSet emptySkyYMask = new java.util.BitSet();
    private final java.util.BitSet emptyBlockYMask = new java.util.BitSet();
    private final java.util.List<byte[]> skyUpdates = new java.util.ArrayList<>();
    private final java.util.List<byte[]> blockUpdates = new java.util.ArrayList<>();

    public java.util.BitSet getSkyYMask() {
        return skyYMask;
    }

    public java.util.BitSet getEmptySkyYMask() {
        return emptySkyYMask;
    }

    public java.util.List<byte[]> getSkyUpdates() {
        return skyUpdates;
    }

    public java.util.BitSet getBlockYMask() {
        return blockYMask;
    }

    public java.util.BitSet getEmptyBlockYMask() {
        return emptyBlockYMask;
    }

    public java.util.List<byte[]> getBlockUpdates() {
        return blockUpdates;
    }
}
