/*
 * Hands out one block-entity instance per sub-level id and position. It creates the instance with
 * the caller's factory on first request and attaches it to the client level. The cache follows a
 * single level: a request for a different level clears every entry before adding the new one.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Stores reusable client-only block-entity instances, keyed by sub-level and
/// position. All entries are dropped when the client level changes.
public final class ClientBlockEntitySnapshots<B extends BlockEntity> {

    private Level level;
    private final Map<Key, B> snapshots = new HashMap<>();

    public B resolve(
            final Level next,
            final UUID subLevelId,
            final BlockPos pos,
            final Supplier<B> factory) {

        if (next == null || !next.isClientSide || pos == null) {
            return null;
        }

        if (level != next) {
            clear();
            level = next;
        }

        // pos.immutable() stops a mutable position from later changing a stored key, and a null
        // subLevelId is still a usable key part.
        return snapshots.computeIfAbsent(new Key(subLevelId, pos.immutable()), ignored -> {
            final var snapshot = factory.get();
            snapshot.setLevel(next);
            return snapshot;
        });
    }

    public void clear() {
        snapshots.clear();
        level = null;
    }

    private record Key(UUID subLevelId, BlockPos pos) {
    }
}
