/*
 * Memoizes a role predicate per rendered entity, so repeated calls within the same game tick reuse
 * one answer. get maps the rendered entity to its source through HeadwearRenderSource.resolve. It
 * then compares the stored snapshot's level, game time, tick count, vehicle id and vehicle block
 * position with the current values. Any difference reruns the query and replaces the entry, and a
 * removed source drops its entry and reports false.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/// Per-entity cache for client render role decisions, so callers can ask every
/// frame without re-running the query. Entries are weakly keyed by the effective
/// render source and refresh when its level, game tick, age, or vehicle changes.
public final class EntityRenderRoleCache {

    private final Predicate<LivingEntity> query;
    /**
     * Weak keys let an entity no longer referenced elsewhere fall out of the map. WeakHashMap is
     * not synchronized.
     */
    private final Map<LivingEntity, Snapshot> snapshots = new WeakHashMap<>();

    public EntityRenderRoleCache(final Predicate<LivingEntity> query) {
        this.query = Objects.requireNonNull(query, "Role query is missing");
    }

    public boolean get(final LivingEntity rendered) {
        if (rendered == null) {
            return false;
        }

        final var source = HeadwearRenderSource.resolve(rendered);
        if (source.isRemoved()) {
            snapshots.remove(source);
            return false;
        }

        final var level = source.level();
        final var vehicle = source.getVehicle();
        final var vehicleId = vehicle == null ? null : vehicle.getUUID();
        final var seatPos = vehicle == null ? null : vehicle.blockPosition();
        final var tick = level.getGameTime();
        final var previous = snapshots.get(source);

        // For example, a snapshot stored at game time 100 is reused for every frame while
        // getGameTime stays at 100, and the query reruns once it reads 101.
        if (previous != null
                && previous.level().get() == level
                && previous.tick() == tick
                && previous.age() == source.tickCount
                && Objects.equals(previous.vehicleId(), vehicleId)
                && Objects.equals(previous.seatPos(), seatPos)) {
            return previous.role();
        }

        final var role = query.test(source);
        // The level is held weakly so a snapshot never keeps it reachable, and the seat position
        // is stored immutable so the comparison above sees a stable value.
        snapshots.put(source, new Snapshot(
                new WeakReference<>(level),
                tick,
                source.tickCount,
                vehicleId,
                seatPos == null ? null : seatPos.immutable(),
                role));
        return role;
    }

    public void invalidate(final LivingEntity rendered) {
        if (rendered != null) {
            snapshots.remove(HeadwearRenderSource.resolve(rendered));
        }
    }

    public void clear() {
        snapshots.clear();
    }

    private record Snapshot(
            WeakReference<Level> level,
            long tick,
            int age,
            UUID vehicleId,
            BlockPos seatPos,
            boolean role) {
    }
}
