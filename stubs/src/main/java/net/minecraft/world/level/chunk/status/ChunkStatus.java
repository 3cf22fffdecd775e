// Stand-in for Minecraft: a chunk's generation stage, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
