package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the assembly a Sable sub-level belongs to: the bodies reachable from it through the
 * assembly connections that SableAssemblyConnectionRegistry reports, root first.
 */
public final class SableAssemblyTopologyApi {
    /** The most bodies one discovery follows. */
    public static final int MAX_BODIES = 256;

    private SableAssemblyTopologyApi() {
    }

    /** One body of an assembly; subLevel is null when the body is not loaded. */
    public record Body(UUID id, @Nullable ServerSubLevel subLevel) {
    }

    /** The bodies of an assembly; unavailable when the root body is not loaded. */
    public record Topology(@Nullable UUID rootSubLevelId, boolean available, List<Body> bodies) {
        public Topology {
            bodies = List.copyOf(bodies);
        }

        /** The loaded bodies, root first. */
        public List<ServerSubLevel> loadedBodies() {
            List<ServerSubLevel> out = new ArrayList<>();
            for (Body body : bodies) if (body.subLevel() != null && !body.subLevel().isRemoved()) out.add(body.subLevel());
            return out;
        }
    }

    /** The assembly of the root body, followed breadth first through its connections. */
    public static Topology discover(@Nullable ServerLevel level, @Nullable UUID rootId) {
        if (level == null || rootId == null || !(SableLevelApi.subLevel(level, rootId) instanceof ServerSubLevel root)) {
            return new Topology(rootId, false, List.of());
        }
        Map<UUID, Body> found = new LinkedHashMap<>();
        Deque<ServerSubLevel> open = new ArrayDeque<>();
        found.put(rootId, new Body(rootId, root));
        open.add(root);
        while (!open.isEmpty() && found.size() < MAX_BODIES) {
            ServerSubLevel body = open.poll();
            for (SableAssemblyConnection link : SableAssemblyConnectionRegistry.connections(body)) {
                if (found.containsKey(link.subLevelId()) || found.size() >= MAX_BODIES) continue;
                ServerSubLevel next = SableLevelApi.subLevel(level, link.subLevelId()) instanceof ServerSubLevel loaded ? loaded : null;
                found.put(link.subLevelId(), new Body(link.subLevelId(), next));
                if (next != null) open.add(next);
            }
        }
        return new Topology(rootId, true, new ArrayList<>(found.values()));
    }
}
