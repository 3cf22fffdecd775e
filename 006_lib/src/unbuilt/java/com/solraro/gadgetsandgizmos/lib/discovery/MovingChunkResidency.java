/*
 * Keeps chunks loaded around moving regions and ahead along their horizontal velocity, using
 * expiring region tickets held by a Lease. desiredChunks turns the regions into at most 256 chunk
 * positions. Lease.synchronize adds tickets for new chunks, re-adds all of them every 20 game
 * ticks to extend their expiry, and drops tickets for chunks no longer wanted. close removes every
 * ticket, and later calls to synchronize do nothing.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps chunks around and ahead of moving regions loaded through expiring region tickets. */
public final class MovingChunkResidency {
    /**
     * Tickets expire after 40 ticks, twice REFRESH_TICKS, so a periodic re-add arrives before they
     * lapse as long as synchronize keeps running.
     */
    private static final TicketType<UUID> PREFETCH_TICKET = TicketType.create(
        "gadgetsngizmos_moving_terrain", Comparator.naturalOrder(), 40);
    private static final int MAX_CHUNKS = 256;
    private static final int REFRESH_TICKS = 20;
    private static final double LOOKAHEAD_SECONDS = 2.0;
    private static final double MAX_LOOKAHEAD = 64.0;
    private static final double TERRAIN_MARGIN = 16.0;

    private MovingChunkResidency() {}

    public record Region(AABB bounds, Vec3 velocity) {}

    public static Lease lease(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("A terrain lease requires a server level");
        return new Lease(level);
    }

    /**
     * Null, non-finite and nearly still regions are skipped; a region is nearly still when both
     * horizontal components are at most 0.05. Each remaining box grows on its moving side by
     * velocity times 2, clamped to 64, plus a 16-block margin on both sides. For example, minX 0,
     * maxX 10 and velocity.x 4 give a lookahead of 8 and chunks -16>>4 = -1 through 34>>4 = 2.
     */
    static Set<ChunkPos> desiredChunks(Collection<Region> regions) {
        Set<ChunkPos> result = new LinkedHashSet<>();
        if (regions == null) return result;

        for (Region candidate : regions) {
            if (candidate == null || candidate.bounds() == null || candidate.velocity() == null) continue;
            AABB bounds = candidate.bounds();
            Vec3 velocity = candidate.velocity();
            if (!Double.isFinite(bounds.minX) || !Double.isFinite(bounds.maxX)
                || !Double.isFinite(bounds.minZ) || !Double.isFinite(bounds.maxZ)
                || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)
                || (Math.abs(velocity.x) <= 0.05D && Math.abs(velocity.z) <= 0.05D)) continue;

            double x = Mth.clamp(velocity.x * LOOKAHEAD_SECONDS, -MAX_LOOKAHEAD, MAX_LOOKAHEAD);
            double z = Mth.clamp(velocity.z * LOOKAHEAD_SECONDS, -MAX_LOOKAHEAD, MAX_LOOKAHEAD);
            int minChunkX = Mth.floor(bounds.minX + Math.min(0.0D, x) - TERRAIN_MARGIN) >> 4;
            int maxChunkX = Mth.floor(bounds.maxX + Math.max(0.0D, x) + TERRAIN_MARGIN) >> 4;
            int minChunkZ = Mth.floor(bounds.minZ + Math.min(0.0D, z) - TERRAIN_MARGIN) >> 4;
            int maxChunkZ = Mth.floor(bounds.maxZ + Math.max(0.0D, z) + TERRAIN_MARGIN) >> 4;
            // Long arithmetic keeps the product from overflowing. A region needing more than 256
            // chunks on its own is skipped whole.
            long chunkCount = ((long) maxChunkX - minChunkX + 1L) * ((long) maxChunkZ - minChunkZ + 1L);
            if (chunkCount <= 0L || chunkCount > MAX_CHUNKS) continue;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    result.add(new ChunkPos(chunkX, chunkZ));
                    // Once the combined set reaches 256, later chunks and regions are dropped.
                    if (result.size() == MAX_CHUNKS) return result;
                }
            }
        }

        return result;
    }

    public static final class Lease implements AutoCloseable {
        private final ServerLevel level;
        /**
         * A random owner keeps each lease's tickets apart from other leases'.
         */
        private final UUID owner = UUID.randomUUID();
        private Set<ChunkPos> retained = Set.of();
        /**
         * MIN_VALUE means no refresh has happened yet, which forces one on the first call.
         */
        private long lastRefresh = Long.MIN_VALUE;
        private boolean closed;

        private Lease(ServerLevel level) { this.level = level; }

        public void synchronize(Collection<Region> regions) {
            if (closed) return;
            Set<ChunkPos> desired = desiredChunks(regions);
            long time = level.getGameTime();
            // A clock that went backwards also forces a refresh.
            boolean periodicRefresh = lastRefresh == Long.MIN_VALUE || time < lastRefresh
                || time - lastRefresh >= REFRESH_TICKS;
            ServerChunkCache cache = level.getChunkSource();

            for (ChunkPos chunk : desired) {
                // Re-adding a ticket slides its expiry even when the desired set did not otherwise change.
                if (periodicRefresh || !retained.contains(chunk)) {
                    cache.addRegionTicket(PREFETCH_TICKET, chunk, 0, owner);
                }
            }

            // Chunks that left the desired set lose this lease's ticket at once instead of waiting
            // for expiry.
            for (ChunkPos previous : retained) {
                if (!desired.contains(previous)) {
                    cache.removeRegionTicket(PREFETCH_TICKET, previous, 0, owner);
                }
            }

            // The new set becomes the baseline for deciding which chunks are new on the next call.
            retained = desired;
            if (periodicRefresh) lastRefresh = time;
        }

        @Override
        public void close() {
            // Repeated closes do nothing; after closing, synchronize returns at once.
            if (closed) return;
            ServerChunkCache cache = level.getChunkSource();
            for (ChunkPos chunk : retained) {
                cache.removeRegionTicket(PREFETCH_TICKET, chunk, 0, owner);
            }

            retained = Set.of();
            closed = true;
        }
    }
}
