/*
 * Records the physics constraints that join pairs of server sub-level bodies in each level, and
 * answers which bodies are linked to given roots. track, untrack and markExternalAttachment edit a
 * per-level State and raise its revision counter. Each query first drops stale links, at most once
 * per game tick, then rebuilds the cached component maps only if the revision has changed since
 * the last build. Two groupings are kept: one that follows every link, and an assembly one that
 * skips links marked as external. Every public method is synchronized on the class.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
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

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class SablePhysicalConnectionApi {
    /**
     * Weak keys let the map drop a state once its level is no longer reachable; unload events also
     * remove it explicitly.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SablePhysicalConnectionApi() {
    }

    /**
     * Null bodies, a body linked to itself, and bodies in different levels are ignored. A handle
     * that is already tracked keeps its original bodies.
     */
    public static synchronized void track(ServerSubLevel first, ServerSubLevel second, PhysicsConstraintHandle handle) {
        if (first == null || second == null || first == second || handle == null || first.getLevel() != second.getLevel()) {
            return;
        }
        State state = STATES.computeIfAbsent(first.getLevel(), ignored -> new State());
        if (!state.links.containsKey(handle)) {
            state.links.put(handle, new Link(first, second, handle));
            // Resetting the tick makes the next query prune stale links, even within the same
            // tick.
            state.validatedTick = Long.MIN_VALUE;
            state.revision++;
        }
    }

    /**
     * The handle does not identify its level, so every state is searched; only the states that
     * lose a link raise their revision.
     */
    public static synchronized void untrack(PhysicsConstraintHandle handle) {
        for (State state : STATES.values()) {
            if (state.links.remove(handle) != null) {
                state.revision++;
            }
        }
    }

    public static synchronized void untrack(ServerSubLevel body) {
        State state = body == null ? null : STATES.get(body.getLevel());
        // Removes every link that touches the body, whichever end it is on.
        if (state != null && state.links.values().removeIf(link -> link.first() == body || link.second() == body)) {
            state.revision++;
        }
    }

    /**
     * Forces pruning on the next query but leaves the revision alone, so cached components are
     * rebuilt only if pruning actually removes something.
     */
    public static synchronized void invalidate(ServerLevel level) {
        State state = STATES.get(level);
        if (state != null) {
            state.validatedTick = Long.MIN_VALUE;
        }
    }

    /**
     * Returns 0 for a level with no state. The call can itself prune links and raise the revision.
     */
    public static synchronized long revision(ServerLevel level) {
        State state = state(level);
        return state == null ? 0L : state.revision;
    }

    /**
     * The result always contains the roots and adds every body reachable through any tracked link.
     * Roots must not be null, because Set.copyOf rejects null elements.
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

    /**
     * Only handles tracked in some level are marked. The revision bump makes assembly components
     * rebuild without that link.
     */
    public static synchronized void markExternalAttachment(PhysicsConstraintHandle handle) {
        if (handle == null) {
            return;
        }
        for (State state : STATES.values()) {
            if (state.links.containsKey(handle) && state.externalAttachments.add(handle)) {
                state.revision++;
            }
        }
    }

    /**
     * Like connectedBodyIds, but links marked as external are cut. With links A–B and an external
     * B–C, root A gives {A, B} here and {A, B, C} from connectedBodyIds.
     */
    public static synchronized Set<UUID> assemblyBodyIds(ServerLevel level, Collection<UUID> roots) {
        Set<UUID> ids = new LinkedHashSet<>(roots);
        State state = state(level);
        if (state == null) {
            return Set.copyOf(ids);
        }
        state.updateComponents();
        for (UUID root : roots) {
            ids.addAll(state.assemblyComponents.getOrDefault(root, Set.of()));
        }
        return Set.copyOf(ids);
    }

    @SubscribeEvent
    public static synchronized void onLevelUnload(LevelEvent.Unload evt) {
        if (evt.getLevel() instanceof ServerLevel level) {
            STATES.remove(level);
        }
    }

    /**
     * Drops links whose body was removed or whose handle is no longer valid. The Long.MIN_VALUE
     * sentinel differs from ordinary game times, so a reset always triggers a pass.
     */
    private static State state(ServerLevel level) {
        State state = STATES.get(level);
        if (state != null && state.validatedTick != level.getGameTime()) {
            state.validatedTick = level.getGameTime();
            if (state.links.values().removeIf(link ->
                    link.first().isRemoved() || link.second().isRemoved() || !link.handle().isValid()
            )) {
                state.revision++;
            }
        }
        return state;
    }

    private record Link(ServerSubLevel first, ServerSubLevel second, PhysicsConstraintHandle handle) {
    }

    private static final class State {
        /**
         * Handles are compared by identity, not equals.
         */
        private final Map<PhysicsConstraintHandle, Link> links = new IdentityHashMap<>();
        private final Set<PhysicsConstraintHandle> externalAttachments = Collections.newSetFromMap(new IdentityHashMap<>());
        private long revision;
        private long validatedTick = Long.MIN_VALUE;
        /**
         * Records the revision at which the component maps were last built.
         */
        private long componentsRevision = Long.MIN_VALUE;
        private final Map<UUID, Set<UUID>> components = new HashMap<>();
        private final Map<UUID, Set<UUID>> assemblyComponents = new HashMap<>();

        /**
         * Rebuilds both maps only when the revision has moved. Before rebuilding, it drops
         * external marks for handles that are no longer linked.
         */
        private void updateComponents() {
            if (componentsRevision == revision) {
                return;
            }
            componentsRevision = revision;
            components.clear();
            assemblyComponents.clear();
            externalAttachments.retainAll(links.keySet());
            buildComponents(components, false);
            buildComponents(assemblyComponents, true);
        }

        /**
         * Builds an undirected adjacency map, then runs a breadth-first search from each body that
         * has not been grouped yet. Every member of a component maps to the same immutable set.
         * Bodies with no links get no entry, which is why callers use getOrDefault.
         */
        private void buildComponents(Map<UUID, Set<UUID>> target, boolean assembly) {
            Map<UUID, Set<UUID>> adjacent = new HashMap<>();
            for (Link link : links.values()) {
                if (assembly && externalAttachments.contains(link.handle())) {
                    continue;
                }
                UUID first = link.first().getUniqueId();
                UUID second = link.second().getUniqueId();
                adjacent.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
                adjacent.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
            }
            for (UUID root : adjacent.keySet()) {
                if (target.containsKey(root)) {
                    continue;
                }
                Set<UUID> ids = new HashSet<>();
                ArrayDeque<UUID> pending = new ArrayDeque<>();
                ids.add(root);
                pending.add(root);
                while (!pending.isEmpty()) {
                    // Adjacency is symmetric and only neighbours get queued, so every queued id is
                    // a key and get never returns null.
                    for (UUID next : adjacent.get(pending.removeFirst())) {
                        if (ids.add(next)) {
                            pending.addLast(next);
                        }
                    }
                }
                Set<UUID> component = Set.copyOf(ids);
                for (UUID id : component) {
                    target.put(id, component);
                }
            }
        }
    }
}
