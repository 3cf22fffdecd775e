// Stand-in for Minecraft: read access to a 16x16x16 section's values, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
