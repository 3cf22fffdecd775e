/*
 * Keeps keyed block positions split into axis-aligned boxes no larger than limit on any side, and
 * maps each member position to the box that owns it. After a position changes, rebuild collects
 * every position within limit minus one of it. It also collects all members of the boxes touching
 * that window, drops those boxes, and reads the key of each collected position. It then carves
 * each key's positions into new boxes. Boxes outside the window that touch none of it are left
 * unchanged, and group answers from the map until the next rebuild.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Partitions blocks sharing a key into axis-aligned boxes of at most {@code limit} per side.
 *
 * {@link #rebuild(BlockPos, Function)} removes the groups owning any block in the
 * window around the changed position, then repartitions that window together with
 * the removed groups' members.
 */
public final class RectangularGroupIndex<K> {
    /**
     * Sorting by x, then y, then z means anchors are visited lowest corner first, so each box only
     * has to grow in the positive directions.
     */
    private static final Comparator<BlockPos> ORDER = Comparator
        .<BlockPos>comparingInt(Vec3i::getX)
        .thenComparingInt(Vec3i::getY)
        .thenComparingInt(Vec3i::getZ);

    public record Group<K>(
        K key,
        BlockPos origin,
        int sizeX,
        int sizeY,
        int sizeZ,
        List<BlockPos> members
    ) {
        public Group {
            origin = origin.immutable();
            members = List.copyOf(members);
        }

        public int size() {
            return members.size();
        }
    }

    private final int limit;
    /**
     * Every member of a box maps to the same Group instance, and rebuild collects these instances
     * by identity.
     */
    private final Map<BlockPos, Group<K>> membership = new HashMap<>();

    public RectangularGroupIndex(final int limit) {
        // The rebuild window holds (2 * limit - 1) cubed positions, which is 29791 at the upper
        // bound of 16.
        if (limit < 1 || limit > 16) throw new IllegalArgumentException("Cuboid limit must be between 1 and 16");
        this.limit = limit;
    }

    public Group<K> group(final BlockPos position) {
        return membership.get(position);
    }

    public List<Group<K>> rebuild(final BlockPos changed, final Function<BlockPos, K> keyAt) {
        final Set<BlockPos> candidates = new LinkedHashSet<>();
        final Set<Group<K>> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        // Offsets run from 1 - limit to limit - 1, so with limit 3 the window is 5 per axis, or
        // 125 positions. Any box of side up to limit that contains the changed position fits
        // inside it.
        for (int x = 1 - limit; x < limit; x++) {
            for (int y = 1 - limit; y < limit; y++) {
                for (int z = 1 - limit; z < limit; z++) {
                    final BlockPos neighbor = changed.offset(x, y, z).immutable();
                    candidates.add(neighbor);
                    final Group<K> previous = membership.get(neighbor);
                    if (previous != null) affected.add(previous);
                }
            }
        }
        // Members of affected boxes can lie outside the window. Adding them as candidates lets
        // them be regrouped instead of being left without an owner.
        for (Group<K> group : affected) {
            for (BlockPos member : group.members()) {
                membership.remove(member);
                candidates.add(member);
            }
        }
        final Map<K, Set<BlockPos>> byKey = new LinkedHashMap<>();
        final List<BlockPos> orderedCandidates = new ArrayList<>(candidates);
        orderedCandidates.sort(ORDER);
        for (BlockPos position : orderedCandidates) {
            final K key = keyAt.apply(position);
            // A null key leaves the position ungrouped, so it gets no entry in membership.
            if (key != null) byKey.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(position);
        }

        final List<Group<K>> created = new ArrayList<>();
        byKey.forEach((key, unallocated) -> {
            // Anchors are visited in sorted order, and positions already claimed by this key's
            // earlier boxes have been removed. Each new box therefore starts at the lowest free
            // position.
            for (BlockPos anchor : orderedCandidates) {
                if (!unallocated.contains(anchor)) continue;
                // pick the largest fully filled box starting at the anchor
                int bestX = 1, bestY = 1, bestZ = 1, bestVolume = 1;
                // A size replaces the current best only when its volume is strictly larger. Among
                // equal volumes, the first one reached in x, y, z loop order wins, so 1x1x2 is
                // chosen over 1x2x1 when both fit.
                for (int x = 1; x <= limit; x++) {
                    for (int y = 1; y <= limit; y++) {
                        for (int z = 1; z <= limit; z++) {
                            final int volume = x * y * z;
                            if (volume > bestVolume && filled(unallocated, anchor, x, y, z)) {
                                bestX = x;
                                bestY = y;
                                bestZ = z;
                                bestVolume = volume;
                            }
                        }
                    }
                }
                final List<BlockPos> members = new ArrayList<>(bestVolume);
                for (int dx = 0; dx < bestX; dx++) {
                    for (int dy = 0; dy < bestY; dy++) {
                        for (int dz = 0; dz < bestZ; dz++) {
                            final BlockPos member = anchor.offset(dx, dy, dz).immutable();
                            // Removing claimed positions stops later anchors of the same key from
                            // reusing them.
                            unallocated.remove(member);
                            members.add(member);
                        }
                    }
                }
                final Group<K> group = new Group<>(key, anchor, bestX, bestY, bestZ, members);
                for (BlockPos member : members) membership.put(member, group);
                created.add(group);
            }
        });
        // Only boxes created by this call are returned, and the boxes it removed are not reported.
        return created;
    }

    /**
     * Returns true only when every position of the box is still unclaimed under the current key,
     * so any gap or block of another key fails the box.
     */
    private static boolean filled(final Set<BlockPos> available, final BlockPos anchor, final int sizeX, final int sizeY, final int sizeZ) {
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    if (!available.contains(anchor.offset(x, y, z))) return false;
                }
            }
        }
        return true;
    }
}
