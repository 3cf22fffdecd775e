/*
 * Keeps a registry, for each server level, of constraint handles that each join two sub-levels,
 * and answers which bodies connect to given roots through chains of those joints. Every public
 * method synchronizes on the class, and the per-level state sits in a `WeakHashMap` that is also
 * cleared when the level unloads. Each change to the links increments `revision`. `state` prunes
 * links with removed bodies or invalid handles at most once per game tick. `updateComponents`
 * rebuilds the connected groups only when `revision` has moved. Callers can poll `revision` to
 * notice topology changes.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Tracks running Sable physical joints per level. */
@EventBusSubscriber(modid = "gadgetsngizmos")
public final class SablePhysicalConnectionApi {
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SablePhysicalConnectionApi() {}

    public static synchronized void track(
        ServerSubLevel first,
        ServerSubLevel second,
        PhysicsConstraintHandle handle
    ) {
        // Self-links and links between bodies on different levels are ignored.
        if (first == null || second == null || first == second || handle == null || first.getLevel() != second.getLevel()) return;
        State state = STATES.computeIfAbsent(first.getLevel(), ignored -> new State());
        // Tracking the same handle again is a no-op and leaves `revision` unchanged.
        if (state.links.containsKey(handle)) return;

        state.links.put(handle, new Link(first, second, handle));
        // Resetting the tick forces the next lookup to prune again, even within the current tick.
        state.validatedTick = Long.MIN_VALUE;
        state.revision++;
    }

    public static synchronized void untrack(PhysicsConstraintHandle handle) {
        // Every level is searched, because a handle alone does not say which level it belongs to.
        for (State state : STATES.values()) {
            if (state.links.remove(handle) != null) {
                state.revision++;
            }
        }
    }

    public static synchronized void untrack(ServerSubLevel body) {
        State state = body == null ? null : STATES.get(body.getLevel());
        // Drops every link that touches the body, compared by reference.
        if (state != null && state.links.values().removeIf(link -> link.first() == body || link.second() == body)) {
            state.revision++;
        }
    }

    /**
     * Only forces pruning on the next lookup; `revision` changes only if that pruning removes a
     * link.
     */
    public static synchronized void invalidate(ServerLevel level) {
        State state = STATES.get(level);
        if (state != null) {
            state.validatedTick = Long.MIN_VALUE;
        }
    }

    /**
     * Returns 0 for an unknown level. Because `state` prunes first, the value read can already
     * include removals made in this tick.
     */
    public static synchronized long revision(ServerLevel level) {
        State state = state(level);
        return state == null ? 0L : state.revision;
    }

    /**
     * The result always contains the roots themselves, even when they have no links or the level
     * is unknown. The result is immutable, and a null root would make `Set.copyOf` throw.
     */
    public static synchronized Set<UUID> connectedBodyIds(ServerLevel level, Collection<UUID> roots) {
        Set<UUID> ids = new LinkedHashSet<>(roots);
        State state = state(level);
        if (state == null) {
            return Set.copyOf(ids);
        }

        state.updateComponents();
        for (UUID root : roots) {
            ids.addAll(state.components.getOrDefault(root, Set.of()));
        }

        return Set.copyOf(ids);
    }

    @SubscribeEvent
    public static synchronized void onLevelUnload(LevelEvent.Unload evt) {
        if (evt.getLevel() instanceof ServerLevel level) {
            STATES.remove(level);
        }
    }

    private static State state(ServerLevel level) {
        State state = STATES.get(level);
        // A matching tick means the links were already pruned during this tick.
        if (state == null || state.validatedTick == level.getGameTime()) {
            return state;
        }

        state.validatedTick = level.getGameTime();
        if (state.links.values().removeIf(link ->
            link.first().isRemoved()
                || link.second().isRemoved()
                || !link.handle().isValid()
        )) {
            state.revision++;
        }

        return state;
    }

    private record Link(ServerSubLevel first, ServerSubLevel second, PhysicsConstraintHandle handle) {
    }

    private static final class State {
        /**
         * An identity map, so handles are matched by reference rather than by `equals`.
         */
        private final Map<PhysicsConstraintHandle, Link> links = new IdentityHashMap<>();
        private long revision;
        /**
         * Starts at `Long.MIN_VALUE`, so the first lookup on a new state always prunes.
         */
        private long validatedTick = Long.MIN_VALUE;
        /**
         * Differs from the starting `revision` of 0, so the first call to `updateComponents`
         * always builds the groups.
         */
        private long componentsRevision = Long.MIN_VALUE;
        private final Map<UUID, Set<UUID>> components = new HashMap<>();

        private void updateComponents() {
            if (componentsRevision == revision) {
                return;
            }

            componentsRevision = revision;
            components.clear();
            Map<UUID, Set<UUID>> adjacent = new HashMap<>();
            for (Link link : links.values()) {
                UUID first = link.first().getUniqueId();
                UUID second = link.second().getUniqueId();
                // Adjacency is stored in both directions, because a joint connects its two bodies
                // symmetrically.
                adjacent.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
                adjacent.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
            }

            // Runs a breadth-first flood fill from each id not yet placed in a group. For example,
            // links A–B and B–C give the adjacency A:{B}, B:{A,C}, C:{B}. Starting from A reaches
            // B and then C, and all three map to {A,B,C}.
            for (UUID root : adjacent.keySet()) {
                if (components.containsKey(root)) {
                    continue;
                }

                Set<UUID> ids = new HashSet<>();
                ArrayDeque<UUID> pending = new ArrayDeque<>();
                ids.add(root);
                pending.add(root);
                while (!pending.isEmpty()) {
                    for (UUID next : adjacent.get(pending.removeFirst())) {
                        if (ids.add(next)) {
                            pending.addLast(next);
                        }
                    }
                }

                // Every member of a group maps to the same immutable set, so a lookup for any
                // member returns the whole group.
                Set<UUID> component = Set.copyOf(ids);
                for (UUID id : component) {
                    components.put(id, component);
                }
            }
        }
    }
}
