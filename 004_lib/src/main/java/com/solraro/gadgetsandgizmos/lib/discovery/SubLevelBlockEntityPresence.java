/*
 * Answers whether any block entity passing the filter exists in a Sable SubLevel, caching one
 * entry per sub-level in a WeakHashMap keyed by the sub-level. A hit remembers the block position,
 * which is checked directly on the next call. A miss remembers the tick, so repeated queries
 * within the same tick return false without rescanning. matches is synchronized because the map is
 * shared between callers.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Caches whether a block entity matching the filter exists in one Sable SubLevel.
public final class SubLevelBlockEntityPresence {
  private final Predicate<BlockEntity> filter;
  private final Map<SubLevel, Entry> entries = new WeakHashMap<>();

  public SubLevelBlockEntityPresence(Predicate<BlockEntity> filter) {
    this.filter = filter;
  }

  /// Enumerates a sub-level at most once for absence during a logical tick.
  public synchronized boolean matches(SubLevel body) {
    if (body == null || body.isRemoved()) return false;
    var tick = body.getLevel().getGameTime();
    var entry = entries.get(body);

    // A remembered match is rechecked at its known position first.
    if (entry != null) {
      if (entry.pos() != null) {
        var be = SubLevelBlockEntityCollector.getBlockEntity(body, entry.pos());
        if (be != null && !be.isRemoved() && filter.test(be)) return true;
      } else if (entry.tick() == tick) {
        return false;
      }
    }

    // Otherwise search the whole sub-level for a matching block entity.
    for (var be : SubLevelBlockEntityCollector.getBlockEntities(body, filter)) {
      if (be.isRemoved()) continue;
      entries.put(body, new Entry(tick, be.getBlockPos().immutable()));
      return true;
    }

    entries.put(body, new Entry(tick, null));
    return false;
  }

  /**
   * A null pos records that no matching block entity was found at that tick.
   */
  private record Entry(long tick, BlockPos pos) {
  }
}
