package com.solraro.gadgetsandgizmos.lib.control;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Redstone signals that named sources put into a block from one side, kept per level (and, for a
 * block of a sub-level, per its scope id) until set back to 0.
 */
public final class BlockSignalOverrides {
    private static final Map<Level, Map<Key, Map<String, Integer>>> SIGNALS = new WeakHashMap<>();

    private BlockSignalOverrides() {
    }

    private record Key(@Nullable UUID scope, BlockPos pos, Direction side) {
    }

    /** Sets the source's signal (clamped to 0..15) into pos from side; 0 removes it. */
    public static synchronized void setSignal(Level level, BlockPos pos, Direction side, String source, int signal) {
        if (level == null || pos == null || side == null || source == null) return;
        int clamped = Math.clamp(signal, 0, 15);
        Map<Key, Map<String, Integer>> byKey = SIGNALS.computeIfAbsent(level, ignored -> new HashMap<>());
        Key key = new Key(null, pos.immutable(), side);
        if (clamped == 0) {
            Map<String, Integer> sources = byKey.get(key);
            if (sources != null && sources.remove(source) != null && sources.isEmpty()) byKey.remove(key);
            return;
        }
        byKey.computeIfAbsent(key, ignored -> new HashMap<>()).put(source, clamped);
    }

    /** The signal this source put into pos from side, or 0. */
    public static synchronized int sourceSignal(Level level, @Nullable UUID scope, BlockPos pos, Direction side, String source) {
        Map<String, Integer> sources = sources(level, scope, pos, side);
        return sources == null ? 0 : sources.getOrDefault(source, 0);
    }

    private static @Nullable Map<String, Integer> sources(Level level, @Nullable UUID scope, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) return null;
        Map<Key, Map<String, Integer>> byKey = SIGNALS.get(level);
        return byKey == null ? null : byKey.get(new Key(scope, pos, side));
    }
}
