// Stand-in for Minecraft: a level's light engine (no lighting is simulated), written from this project's calls; not the real API.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    /** Queues a light recheck at the block; a no-op here. */
    public void checkBlock(BlockPos pos) {
    }
    /** Runs the queued light work; returns how much was done (plain: none). */
    public int runLightUpdates() {
        return 0;
    }

    public void updateSectionStatus(net.minecraft.core.SectionPos pos, boolean onlyAir) {
    }

    public void setLightEnabled(net.minecraft.world.level.ChunkPos pos, boolean enabled) {
    }

    /** Light sections span the build height plus one section above and below. */
    public int getLightSectionCount() {
        return 24 + 2;
    }

    public int getMinLightSection() {
        return -4 - 1;
    }

    public void queueSectionData(net.minecraft.world.level.LightLayer layer, net.minecraft.core.SectionPos pos,
            net.minecraft.world.level.chunk.DataLayer data) {
    }
}
