// Stand-in for Minecraft: a level's chunk provider, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
