// Stand-in for Minecraft: a chunk at any stage of generation, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

public interface ChunkAccess {
}
