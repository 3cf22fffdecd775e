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
    /** Where the grid of plot cells starts in the level, in blocks (x and z). */
    public static final int GRID_ORIGIN = 10_000_000;

    private BoundingBox3ic boundingBox;
    private boolean boundingBoxSet;
    private final Level level;
    private final BlockPos centerBlock;

    public LevelPlot() {
        this(null, BlockPos.ZERO);
    }

    public LevelPlot(Level level, BlockPos centerBlock) {
        this(level, centerBlock, null);
    }

    private final dev.ryanhcode.sable.sublevel.SubLevel subLevel;

    /** The plot of a sub-level, centred on the block. */
    public LevelPlot(Level level, BlockPos centerBlock, dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        this.level = level;
        this.centerBlock = centerBlock;
        this.subLevel = subLevel;
    }

    /** The sub-level the plot belongs to (null for a plot made on its own). */
    public dev.ryanhcode.sable.sublevel.SubLevel getSubLevel() {
        return subLevel;
    }

    /** The block entities standing in the plot (the actors its sub-level carries). */
    public java.util.List<Object> getBlockEntityActors() {
        java.util.List<Object> out = new java.util.ArrayList<>();
        if (level == null) return out;
        for (BlockPos p : java.util.List.copyOf(level.blocks().keySet())) {
            if (contains(p.getX() + 0.5D, p.getZ() + 0.5D)) {
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(p);
                if (be != null) out.add(be);
            }
        }
        return out;
    }

    /** A level chunk position as a position relative to the plot's centre chunk. */
    public net.minecraft.world.level.ChunkPos toLocal(net.minecraft.world.level.ChunkPos global) {
        return new net.minecraft.world.level.ChunkPos(global.x - (centerBlock.getX() >> 4), global.z - (centerBlock.getZ() >> 4));
    }

    /** The holder of the chunk at the plot-relative position, or null outside the plot's cell. */
    public PlotChunkHolder getChunkHolder(net.minecraft.world.level.ChunkPos local) {
        int x = (centerBlock.getX() >> 4) + local.x, z = (centerBlock.getZ() >> 4) + local.z;
        if (level == null || !contains((x << 4) + 8, (z << 4) + 8)) return null;
        return new PlotChunkHolder(new net.minecraft.world.level.chunk.LevelChunk(level, new net.minecraft.world.level.ChunkPos(x, z)));
    }

    /** The chunk at the minimum corner of the plot's cell. */
    public net.minecraft.world.level.ChunkPos getChunkMin() {
        return new net.minecraft.world.level.ChunkPos((centerBlock.getX() - HALF_SIZE) >> 4, (centerBlock.getZ() - HALF_SIZE) >> 4);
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

    /** A holder per chunk of the plot's cell in which the level holds a block. */
    public java.util.List<PlotChunkHolder> getLoadedChunks() {
        java.util.Set<net.minecraft.world.level.ChunkPos> chunks = new java.util.LinkedHashSet<>();
        if (level != null) {
            for (Map.Entry<BlockPos, BlockState> e : level.blocks().entrySet()) {
                BlockPos p = e.getKey();
                if (!e.getValue().isAir() && contains(p.getX() + 0.5D, p.getZ() + 0.5D)) {
                    chunks.add(new net.minecraft.world.level.ChunkPos(p));
                }
            }
        }
        return chunks.stream().map(chunk -> new PlotChunkHolder(new net.minecraft.world.level.chunk.LevelChunk(level, chunk))).toList();
    }
}
