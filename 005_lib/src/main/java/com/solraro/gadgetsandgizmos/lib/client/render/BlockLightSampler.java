/*
 * Samples packed block and sky light for positions given relative to an origin, caching one value
 * per block cell until reset or close.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;

/** Position-keyed cache of Minecraft's packed light value, cleared on each reset. */
public final class BlockLightSampler implements ToIntFunction<Vec3>, AutoCloseable {
    /**
     * Keyed by the cell's packed long, so repeated samples within one block reuse the value.
     */
    private final Long2IntOpenHashMap values = new Long2IntOpenHashMap();
    private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
    private BlockAndTintGetter level;
    private BlockPos origin;

    /** Binds the sampler to one local origin and discards the previous samples. */
    public BlockLightSampler reset(final BlockAndTintGetter level, final BlockPos origin) {
        this.level = level;
        this.origin = origin;
        this.values.clear();
        return this;
    }

    @Override
    public int applyAsInt(final Vec3 local) {
        // The mutable cell floors each sum: local (0.3, 1.7, -0.2) at origin (10, 64, 10) samples
        // cell (10, 65, 9).
        this.cell.set(local.x + this.origin.getX(), local.y + this.origin.getY(), local.z + this.origin.getZ());
        final long key = this.cell.asLong();
        if (this.values.containsKey(key)) {
            return this.values.get(key);
        }
        final int value = LevelRenderer.getLightColor(this.level, this.cell);
        this.values.put(key, value);
        return value;
    }

    @Override
    public void close() {
        // Drops the level and origin along with the cache; reset must be called before sampling
        // again.
        this.level = null;
        this.origin = null;
        this.values.clear();
    }
}
