// Stand-in for Sable: watches sub-levels' blocks and splits the ones that come apart, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SubLevelHeatMapManager {
    /** Told of each split: the level, the box of the blocks that come off, and those blocks. */
    @FunctionalInterface
    public interface SplitListener {
        void onSplit(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }

    private static final List<SplitListener> LISTENERS = new CopyOnWriteArrayList<>();

    private SubLevelHeatMapManager() {
    }

    public static void addSplitListener(SplitListener listener) {
        LISTENERS.add(listener);
    }

    /** What the stand-in host calls when blocks come off a sub-level. */
    public static void split(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks) {
        for (SplitListener listener : LISTENERS) {
            listener.onSplit(level, bounds, blocks);
        }
    }
}
