package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Keeps the last discovered assembly of one body until the level's topology revision moves, so
 * callers that ask every tick (wheel-mount terrain casts) do not walk the connections each time.
 */
public final class SableAssemblyTopologyCache {
    private ServerLevel level;
    private UUID rootId;
    private long revision;
    private SableAssemblyTopologyApi.Topology topology;

    /** The assembly of the root body, discovered again only when it may have changed. */
    public synchronized SableAssemblyTopologyApi.Topology get(ServerLevel level, UUID rootId) {
        long current = SableAssemblyTopologyInvalidation.revision(level);
        if (topology == null || this.level != level || !java.util.Objects.equals(this.rootId, rootId) || revision != current) {
            this.level = level;
            this.rootId = rootId;
            this.revision = current;
            this.topology = SableAssemblyTopologyApi.discover(level, rootId);
        }
        return topology;
    }
}
