/*
 * Collects the face-connected positions that pass a match test, starting from one seed, and stores
 * them sorted by x, then y, then z, together with their bounding corners and a flag saying whether
 * the search ran to the end. The discover method does the search and builds the record. The size
 * and origin methods work only from the stored members and corners, so an empty group reports zero
 * extents and uses min as its origin.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public record ConnectedBlockGroup(
        List<BlockPos> members,
        BlockPos min,
        BlockPos max,
        boolean complete
) {
    /**
     * Stores the immutable form of every position, so later changes to a caller's mutable
     * positions do not reach the group.
     */
    public ConnectedBlockGroup {
        members = members.stream().map(BlockPos::immutable).toList();
        min = min.immutable();
        max = max.immutable();
    }

    /**
     * Breadth-first search over face-adjacent matching positions starting at {@code seed}.
     * The result is marked incomplete when an unavailable position was reached or the
     * member limit stopped the search.
     */
    public static ConnectedBlockGroup discover(
            final BlockPos seed,
            final Predicate<BlockPos> available,
            final Predicate<BlockPos> matches,
            final int limit
    ) {
        if (limit < 1) throw new IllegalArgumentException("A positive member limit is required");
        final ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        final HashSet<BlockPos> checked = new HashSet<>();
        final ArrayList<BlockPos> found = new ArrayList<>();
        frontier.add(seed.immutable());
        boolean complete = true;

        while (!frontier.isEmpty()) {
            final BlockPos current = frontier.removeFirst();
            // A position can be queued up to six times, once from each matching neighbour, and
            // only its first dequeue is processed.
            if (!checked.add(current)) continue;
            // Unavailable positions are neither members nor expanded, and they make the result
            // incomplete because the group may continue past them.
            if (!available.test(current)) {
                complete = false;
                continue;
            }
            if (!matches.test(current)) continue;
            // This check comes after the match test, so the search stops early only when a
            // matching position beyond the limit exists. With limit 3 and exactly three matches,
            // the group stays complete.
            if (found.size() == limit) {
                complete = false;
                break;
            }
            found.add(current);
            for (Direction direction : Direction.values()) {
                frontier.addLast(current.relative(direction));
            }
        }
        found.sort(Comparator.<BlockPos>comparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ));

        // If the seed does not match, nothing is found and both corners stay at the seed, which
        // the size methods report as zero extent.
        BlockPos min = seed;
        BlockPos max = seed;
        if (!found.isEmpty()) {
            min = found.getFirst();
            max = min;
            for (BlockPos pos : found) {
                min = new BlockPos(Math.min(min.getX(), pos.getX()), Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
                max = new BlockPos(Math.max(max.getX(), pos.getX()), Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
            }
        }
        return new ConnectedBlockGroup(found, min, max, complete);
    }

    public int size() {
        return members.size();
    }

    public BlockPos origin() {
        // Because members are sorted, origin is the member with the smallest x, then y, then z,
        // which can differ from min. For example, members (0,1,0) and (1,0,0) give origin (0,1,0)
        // but min (0,0,0).
        return members.isEmpty() ? min : members.getFirst();
    }

    public int sizeX() {
        // The extent is inclusive: min x 2 and max x 4 give a size of 3.
        return members.isEmpty() ? 0 : max.getX() - min.getX() + 1;
    }

    public int sizeY() {
        return members.isEmpty() ? 0 : max.getY() - min.getY() + 1;
    }

    public int sizeZ() {
        return members.isEmpty() ? 0 : max.getZ() - min.getZ() + 1;
    }
}
