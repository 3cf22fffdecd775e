// Stand-in for Minecraft: a level's light engine (no lighting is simulated), written from this project's calls; not the real API.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    /** Queues a light recheck at the block; a no-op here. */
    public void checkBlock(BlockPos pos) {
    }
}
