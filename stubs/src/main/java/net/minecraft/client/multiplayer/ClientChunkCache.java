// Stand-in for Minecraft client: the chunks the client holds, written from this project's calls; not the real API.
package net.minecraft.client.multiplayer;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private int centerX;
    private int centerZ;

    public ClientChunkCache(ClientLevel level) {
        super(level);
    }

    /** Loads a chunk from packet data; the stand-in's chunks are all loaded, so this is the chunk at the position. */
    public net.minecraft.world.level.chunk.LevelChunk replaceWithPacketData(int x, int z, net.minecraft.network.FriendlyByteBuf buffer,
            net.minecraft.nbt.CompoundTag heightmaps,
            java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        return getChunkNow(x, z);
    }

    /** The client only holds full chunks: the chunk at x, z. */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    public void updateViewCenter(int x, int z) {
        centerX = x;
        centerZ = z;
    }

    /** Unloads a chunk (plain: the stand-in keeps every chunk). */
    public void drop(net.minecraft.world.level.ChunkPos pos) {
    }
}
