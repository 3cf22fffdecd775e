/*
 * Caps how many particles of one kind a client level holds: at most maxLive alive at once and at
 * most maxPerTick started in one game tick. A provider asks tryAcquire before making a particle
 * and the particle gives its slot back with release when it is removed. Counts are kept per level
 * (weakly, so an unloaded level's counts go with it).
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class ClientParticleBudget {
    private final int maxLive;
    private final int maxPerTick;
    private final Map<Level, Counts> counts = new WeakHashMap<>();

    private static final class Counts {
        private int live;
        private long tick = Long.MIN_VALUE;
        private int startedThisTick;
    }

    public ClientParticleBudget(int maxLive, int maxPerTick) {
        if (maxLive < 1 || maxPerTick < 1) {
            throw new IllegalArgumentException("Particle budgets must allow at least one particle");
        }
        this.maxLive = maxLive;
        this.maxPerTick = maxPerTick;
    }

    /** Takes a slot when both limits allow it; false means the particle is not made. */
    public synchronized boolean tryAcquire(Level level) {
        if (level == null) {
            return false;
        }
        Counts state = counts.computeIfAbsent(level, ignored -> new Counts());
        long tick = level.getGameTime();
        if (state.tick != tick) {
            state.tick = tick;
            state.startedThisTick = 0;
        }
        if (state.live >= maxLive || state.startedThisTick >= maxPerTick) {
            return false;
        }
        state.live++;
        state.startedThisTick++;
        return true;
    }

    /** Gives a slot back; more releases than acquisitions leave the count at zero. */
    public synchronized void release(Level level) {
        Counts state = level == null ? null : counts.get(level);
        if (state != null && state.live > 0) {
            state.live--;
        }
    }

    /** Particles of this budget alive in the level. */
    public synchronized int live(Level level) {
        Counts state = level == null ? null : counts.get(level);
        return state == null ? 0 : state.live;
    }
}
