/*
 * Finds the block positions that make up the multiblock around a selected block, and turns a set
 * of positions into the eight corners of one padded bounding box. positions first lets a block
 * entity implementing Source give its own list. Otherwise it flood-fills across neighbouring
 * Create multiblock members that share the selected block's controller. outlineCorners then boxes
 * whatever positions it is handed.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Chooses outline targets for multiblock structures. */
public final class MultiblockOutlineTargets {
    /**
     * Caps both the Source list and the flood fill, which bounds the work for very large
     * structures.
     */
    private static final int MAX_BLOCKS = 1024;

    private MultiblockOutlineTargets() {}

    /** Returns the loaded positions of the multiblock containing the selected block, at most MAX_BLOCKS. */
    public static List<BlockPos> positions(Level level, BlockPos selected) {
        // A null argument or an unloaded selected block yields an empty list, not the selected
        // block alone.
        if (level == null || selected == null || !level.isLoaded(selected)) return List.of();
        BlockEntity selectedEntity = level.getBlockEntity(selected);
        // A Source defines its own footprint. Null and unloaded entries are dropped and duplicates
        // removed before the cap is applied.
        if (selectedEntity instanceof Source source) {
            return source.outlineBlocks().stream()
                    .filter(pos -> pos != null && level.isLoaded(pos))
                    .distinct()
                    .limit(MAX_BLOCKS)
                    .toList();
        }
        // A block that is not a Create multiblock, or has no controller, is outlined on its own.
        if (!(selectedEntity instanceof IMultiBlockEntityContainer multiblock)
                || multiblock.getController() == null) return List.of(selected);

        BlockPos controller = multiblock.getController();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        List<BlockPos> blocks = new ArrayList<>();
        frontier.add(selected);
        // Breadth-first search over the six face neighbours. It stops once MAX_BLOCKS members are
        // found, so a huge structure yields only part of its blocks.
        while (!frontier.isEmpty() && blocks.size() < MAX_BLOCKS) {
            BlockPos candidate = frontier.removeFirst();
            // The queue can hold the same position more than once, so visited.add returning false
            // skips repeats. An unloaded position is still marked visited and is never expanded.
            if (!visited.add(candidate) || !level.isLoaded(candidate)) continue;
            BlockEntity entity = level.getBlockEntity(candidate);
            // Only blocks with the same controller are kept and expanded. Any other block ends the
            // fill in that direction, so two adjacent structures stay apart.
            if (!(entity instanceof IMultiBlockEntityContainer member)
                    || !controller.equals(member.getController())) continue;
            // Stores an immutable copy in case the candidate is a mutable position.
            blocks.add(candidate.immutable());
            for (Direction direction : Direction.values())
                if (!visited.contains(candidate.relative(direction))) frontier.add(candidate.relative(direction));
        }
        // Returns an unmodifiable list.
        return List.copyOf(blocks);
    }

    /**
     * Returns eight corners: four on the bottom face, then four on the top. Each ring runs
     * min/min, max/min, max/max, min/max in X and Z. A null or empty collection gives an empty
     * array.
     */
    public static Vec3[] outlineCorners(Collection<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return new Vec3[0];
        int minX = positions.stream().mapToInt(Vec3i::getX).min().orElse(0);
        int minY = positions.stream().mapToInt(Vec3i::getY).min().orElse(0);
        int minZ = positions.stream().mapToInt(Vec3i::getZ).min().orElse(0);
        int maxX = positions.stream().mapToInt(Vec3i::getX).max().orElse(minX);
        int maxY = positions.stream().mapToInt(Vec3i::getY).max().orElse(minY);
        int maxZ = positions.stream().mapToInt(Vec3i::getZ).max().orElse(minZ);
        // The max side adds 1 because a block at x spans x to x+1, and the padding puts the box
        // just outside the faces. For example, a single block at (2,5,7) gives corners from
        // (1.99,4.99,6.99) to (3.01,6.01,8.01).
        double padding = 0.01D;
        return new Vec3[]{
            new Vec3(minX - padding, minY - padding, minZ - padding),
            new Vec3(maxX + 1 + padding, minY - padding, minZ - padding),
            new Vec3(maxX + 1 + padding, minY - padding, maxZ + 1 + padding),
            new Vec3(minX - padding, minY - padding, maxZ + 1 + padding),
            new Vec3(minX - padding, maxY + 1 + padding, minZ - padding),
            new Vec3(maxX + 1 + padding, maxY + 1 + padding, minZ - padding),
            new Vec3(maxX + 1 + padding, maxY + 1 + padding, maxZ + 1 + padding),
            new Vec3(minX - padding, maxY + 1 + padding, maxZ + 1 + padding)
        };
    }

    /** Allow non-Create block entities to describe irregular multiblock footprints. */
    public interface Source {
        /**
         * The list may include null or unloaded positions, because positions filters these out
         * itself.
         */
        Collection<BlockPos> outlineBlocks();
    }
}
