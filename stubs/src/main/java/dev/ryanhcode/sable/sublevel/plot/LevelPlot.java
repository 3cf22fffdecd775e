// Stand-in for Sable: the block area in which a sub-level's blocks are stored, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelPlot {
    /** Half the width of a plot's cell of the level, in blocks (every height belongs to it). */
    public static final int HALF_SIZE = 2048;

    private BoundingBox3ic boundingBox;
    private boolean boundingBoxSet;
    private final Level level;
    private final BlockPos centerBlock;

    public LevelPlot() {
        this(null, BlockPos.ZERO);
    }

    public LevelPlot(Level level, BlockPos centerBlock) {
        this.level = level;
        this.centerBlock = centerBlock;
    }

    /** The block at the middle of the plot's cell. */
    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    /** Whether a point (a column, every height) lies in this plot's cell. */
    public boolean contains(double x, double z) {
        return level != null && Math.abs(x - (centerBlock.getX() + 0.5D)) <= HALF_SIZE
                && Math.abs(z - (centerBlock.getZ() + 0.5D)) <= HALF_SIZE;
    }

    /**
     * The inclusive block bounds of what the plot holds, or null when it holds nothing: the box
     * last set, else the box around the blocks the level holds in the plot's cell.
     */
    public BoundingBox3ic getBoundingBox() {
        if (boundingBoxSet || level == null) {
            return boundingBox;
        }
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Map.Entry<BlockPos, BlockState> e : level.blocks().entrySet()) {
            BlockPos p = e.getKey();
            if (e.getValue().isAir() || !contains(p.getX() + 0.5D, p.getZ() + 0.5D)) {
                continue;
            }
            min[0] = Math.min(min[0], p.getX());
            min[1] = Math.min(min[1], p.getY());
            min[2] = Math.min(min[2], p.getZ());
            max[0] = Math.max(max[0], p.getX());
            max[1] = Math.max(max[1], p.getY());
            max[2] = Math.max(max[2], p.getZ());
        }
        return min[0] > max[0] ? null : new BoundingBox3i(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public void setBoundingBox(BoundingBox3ic boundingBox) {
        this.boundingBox = boundingBox;
        this.boundingBoxSet = true;
    }

    private final java.util.List<Object> contraptions = new java.util.ArrayList<>();

    /** The contraptions registered as standing on the plot. */
    public java.util.List<Object> getContraptions() {
        return contraptions;
    }
}
