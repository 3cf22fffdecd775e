// Stand-in for Simulated: the registry of a magnet type's live pairs, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class MagnetController<T> {
    @FunctionalInterface
    public interface PairFactory<T> {
        MagnetPair<T> create(Level level, BlockPos first, BlockPos second);
    }

    private final Map<Object, MagnetPair<T>> pairs = new HashMap<>();

    private static Object key(Level level, BlockPos first, BlockPos second) {
        return java.util.List.of(System.identityHashCode(level), Set.of(first.immutable(), second.immutable()));
    }

    /** Adds a pair of the two positions unless one exists (in either order). */
    public void tryAddPair(Level level, BlockPos first, BlockPos second, PairFactory<T> factory) {
        pairs.computeIfAbsent(key(level, first, second), k -> factory.create(level, first.immutable(), second.immutable()));
    }

    public MagnetPair<T> getPair(Level level, BlockPos first, BlockPos second) {
        return pairs.get(key(level, first, second));
    }
}
