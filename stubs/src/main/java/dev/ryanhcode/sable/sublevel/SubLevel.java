// Stand-in for Sable: a movable piece of a level (its own plot of blocks, placed in the world by a pose), written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

public abstract class SubLevel {
    private final UUID uniqueId;
    private final Level level;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    /** How many plots have been handed out; each sub-level gets the next cell of the level. */
    private static int plots;
    private final LevelPlot plot;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId) {
        this(level, uniqueId, nextPlotCenter());
    }

    /** A sub-level whose plot is centred on the given block. */
    protected SubLevel(Level level, UUID uniqueId, net.minecraft.core.BlockPos plotCenter) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = newPlot(level, plotCenter);
    }

    private static net.minecraft.core.BlockPos nextPlotCenter() {
        int n;
        synchronized (SubLevel.class) {
            n = plots++;
        }
        return new net.minecraft.core.BlockPos(LevelPlot.GRID_ORIGIN + n * 2 * LevelPlot.HALF_SIZE + LevelPlot.HALF_SIZE, 64, LevelPlot.GRID_ORIGIN);
    }

    /** The plot made for this sub-level (called by the constructor). */
    protected LevelPlot newPlot(Level level, net.minecraft.core.BlockPos centerBlock) {
        return new LevelPlot(level, centerBlock, this);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3d lastPose() {
        return lastPose;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** The world-space box around the plot's blocks as placed by the pose. */
    public BoundingBox3d boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        if (b == null) {
            Vector3d p = logicalPose.position();
            return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        }
        BoundingBox3d box = new BoundingBox3d(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
        return box.transform(logicalPose, box);
    }

    private String name;

    /** The name players gave the sub-level, or null. */
    public String getName() {
        return name;
    }
}
