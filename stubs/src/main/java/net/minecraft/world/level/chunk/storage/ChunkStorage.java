// Stand-in for Minecraft: reads saved chunk NBT from a dimension's region files, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage {
    /** The saved chunk, read off the server thread; the stand-in stores no chunks, so empty. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
