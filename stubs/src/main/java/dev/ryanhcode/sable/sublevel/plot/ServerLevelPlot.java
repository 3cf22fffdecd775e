// Stand-in for Sable: the plot of a server sub-level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(Level level, BlockPos centerBlock, SubLevel subLevel) {
        super(level, centerBlock, subLevel);
    }
}
