/*
 * Describes a block pattern as offsets from an origin, each paired with a state test, and checks
 * whether a position satisfies every test.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class RelativeBlockLayout {
    private final Map<BlockPos, Predicate<BlockState>> entries;

    public RelativeBlockLayout(Map<BlockPos, Predicate<BlockState>> entries) {
        // Offsets are stored immutable, so a mutable BlockPos changed later by the caller cannot
        // alter the layout.
        Map<BlockPos, Predicate<BlockState>> copy = new LinkedHashMap<>();
        entries.forEach((offset, predicate) -> copy.put(offset.immutable(), predicate));
        // Map.copyOf keeps no insertion order, so the order in which matches runs its tests is
        // unspecified.
        this.entries = Map.copyOf(copy);
    }

    public boolean matches(BlockPos origin, Function<BlockPos, BlockState> states) {
        for (Map.Entry<BlockPos, Predicate<BlockState>> entry : entries.entrySet()) {
            BlockState state = states.apply(origin.offset(entry.getKey()));
            // A null state counts as a mismatch. An empty layout matches any origin.
            if (state == null || !entry.getValue().test(state)) return false;
        }
        return true;
    }
}
