// Stand-in for Minecraft: the block data part of a chunk packet, written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
    private final net.minecraft.nbt.CompoundTag heightmaps = new net.minecraft.nbt.CompoundTag();
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(byte[] buffer) {
        this.buffer = buffer;
    }

    public net.minecraft.network.FriendlyByteBuf getReadBuffer() {
        return new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(buffer));
    }

    public net.minecraft.nbt.CompoundTag getHeightmaps() {
        return heightmaps;
    }

    /** Hands each block entity's position, type and tag to an output (the stand-in's packets carry none). */
    public java.util.function.Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> {};
    }

    /** Receives the block entities of a chunk packet. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag);
    }
}
