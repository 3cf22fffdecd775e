// Stand-in for Minecraft: the packet carrying a chunk and its light to a client (the stand-in carries the chunk position only), written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket {
    /**
     * Only the two chunk coordinates go on the wire; the game's codec also sends chunk and light
     * data, which this stub never builds from the chunk.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> {
            buffer.writeInt(packet.x);
            buffer.writeInt(packet.z);
        },
        buffer -> new ClientboundLevelChunkWithLightPacket(buffer.readInt(), buffer.readInt()));
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.getPos().x, chunk.getPos().z);
    }

    private ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
    private final ClientboundLevelChunkPacketData chunkData = new ClientboundLevelChunkPacketData(new byte[0]);
    private final ClientboundLightUpdatePacketData lightData = new ClientboundLightUpdatePacketData();

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }

    public ClientboundLightUpdatePacketData getLightData() {
        return lightData;
    }
}
