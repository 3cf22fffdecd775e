// Stand-in for Minecraft: picks a tint colour from a biome at a position, written from this project's calls; not the real API.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
