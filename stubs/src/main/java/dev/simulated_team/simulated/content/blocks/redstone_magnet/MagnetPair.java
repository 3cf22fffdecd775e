// Stand-in for Simulated: two magnets of one level held together, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MagnetPair<T> {
    protected final Level level;
    protected final BlockPos first;
    protected final BlockPos second;

    public MagnetPair(Level level, BlockPos first, BlockPos second) {
        this.level = level;
        this.first = first;
        this.second = second;
    }
}
