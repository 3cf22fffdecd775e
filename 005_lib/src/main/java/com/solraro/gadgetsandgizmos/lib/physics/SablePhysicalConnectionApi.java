/*
 * Keeps a graph for each server level: each link is a constraint handle joining two sub-levels.
 * The graph reports which bodies are connected through links, either directly or through other
 * bodies. track, both untrack methods and markExternalAttachment change the links and increase
 * revision. Before a read, state() drops dead links, at most once per game tick. updateComponents
 * rebuilds two maps of connected groups, only when revision has moved. One map covers all links;
 * the other skips external attachments. Every public method is synchronized on the class, so
 * STATES and each State are never changed by two callers at the same time.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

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
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Per-level ledger of constraints connecting two sub-levels.
 *
 * <p>Queries drop links whose bodies were removed or whose handles are no longer valid, at most
 * once per game tick.</p>
 */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class SablePhysicalConnectionApi {
    /**
     * Weak keys let a level's entry disappear once nothing else holds that level, and level unload
     * also removes it.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private SablePhysicalConnectionApi() {
    }

    /**
     * Records a connection. It is a no-op for null, self or cross-level links.
     */
    public static synchronized void track(final ServerSubLevel first, final ServerSubLevel second,
        final PhysicsConstraintHandle handle) {
        if (first == null || second == null || first == second || handle == null
            || first.getLevel() != second.getLevel()) {
            return;
        }
        // The state is keyed by first's level, which the check above has made the same as
        // second's.
        final State state = STATES.computeIfAbsent(first.getLevel(), level -> new State());
        // A handle that is already tracked keeps its first link; tracking it again changes
        // nothing.
        if (state.links.containsKey(handle)) {
            return;
        }
        state.links.put(handle, new Link(first, second, handle));
        // Resetting validatedTick makes the next read prune again, even within the same tick.
        state.validatedTick = Long.MIN_VALUE;
        state.revision++;
    }

    /** Removes a connection by its constraint handle. */
    public static synchronized void untrack(final PhysicsConstraintHandle handle) {
        // The handle's level is unknown here, so every level's state is searched.
        for (final State state : STATES.values()) {
            if (state.links.remove(handle) != null) {
                state.revision++;
            }
        }
    }

    /** Removes every connection incident to the supplied physical body. */
    public static synchronized void untrack(final ServerSubLevel body) {
        final State state = body == null ? null : STATES.get(body.getLevel());
        // removeIf returns true only if something was removed, so revision increases only then.
        if (state != null && state.links.values().removeIf(link -> link.first() == body
            || link.second() == body)) {
            state.revision++;
        }
    }

    /**
     * Forces the next read to prune dead links again; revision changes only if that pruning
     * removes something.
     */
    public static synchronized void invalidate(final ServerLevel level) {
        final State state = STATES.get(level);
        if (state != null) {
            state.validatedTick = Long.MIN_VALUE;
        }
    }

    /** Revision of the level's link graph; it changes whenever a link is added, removed or marked. */
    public static synchronized long revision(final ServerLevel level) {
        // Reading through state() may prune and increase revision first. An unknown level reports
        // 0.
        final State state = state(level);
        return state == null ? 0L : state.revision;
    }

    /**
     * Returns the roots plus every body connected to them through tracked links.
     */
    public static synchronized Set<UUID> connectedBodyIds(final ServerLevel level,
        final Collection<UUID> roots) {
        // The roots are always in the result, even without links. Set.copyOf rejects null
        // elements, so roots must not contain null.
        final Set<UUID> ids = new LinkedHashSet<>(roots);
        final State state = state(level);
        if (state == null) {
            return Set.copyOf(ids);
        }
        state.updateComponents();
        for (final UUID root : roots) {
            // A root with no links maps to nothing and adds only itself.
            ids.addAll(state.components.getOrDefault(root, Set.of()));
        }
        return Set.copyOf(ids);
    }

    /** Excludes the handle's link from assembly connectivity. */
    public static synchronized void markExternalAttachment(final PhysicsConstraintHandle handle) {
        if (handle == null) {
            return;
        }
        for (final State state : STATES.values()) {
            // Only handles tracked in that level can be marked, and marking one twice does not
            // change revision.
            if (state.links.containsKey(handle) && state.externalAttachments.add(handle)) {
                state.revision++;
            }
        }
    }

    /**
     * Returns the roots plus every body connected to them through links not marked as external
     * attachments.
     */
    public static synchronized Set<UUID> assemblyBodyIds(final ServerLevel level,
        final Collection<UUID> roots) {
        final Set<UUID> ids = new LinkedHashSet<>(roots);
        final State state = state(level);
        if (state == null) {
            return Set.copyOf(ids);
        }
        state.updateComponents();
        for (final UUID root : roots) {
            // For example, with links A–B and B–C where B–C is marked external, root A gives {A,
            // B}, and root C gives only {C}.
            ids.addAll(state.assemblyComponents.getOrDefault(root, Set.of()));
        }
        return Set.copyOf(ids);
    }

    @SubscribeEvent
    public static synchronized void onLevelUnload(final LevelEvent.Unload evt) {
        if (evt.getLevel() instanceof final ServerLevel level) {
            STATES.remove(level);
        }
    }

    private static State state(final ServerLevel level) {
        final State state = STATES.get(level);
        // Equal game time means this level was already pruned this tick.
        if (state == null || state.validatedTick == level.getGameTime()) {
            return state;
        }
        state.validatedTick = level.getGameTime();
        // Drops links whose either body is removed or whose handle reports invalid.
        if (state.links.values().removeIf(link -> link.first().isRemoved()
            || link.second().isRemoved() || !link.handle().isValid())) {
            state.revision++;
        }
        return state;
    }

    private record Link(ServerSubLevel first, ServerSubLevel second, PhysicsConstraintHandle handle) {
    }

    private static final class State {
        /**
         * Handles are compared by identity, not equals, both here and in externalAttachments.
         */
        private final Map<PhysicsConstraintHandle, Link> links = new IdentityHashMap<>();
        private final Set<PhysicsConstraintHandle> externalAttachments =
            Collections.newSetFromMap(new IdentityHashMap<>());
        private long revision;
        /**
         * Long.MIN_VALUE means the links have not been pruned yet, or must be pruned again.
         */
        private long validatedTick = Long.MIN_VALUE;
        /**
         * It starts at Long.MIN_VALUE, which revision, starting at 0 and only increasing, never
         * equals, so the first read always builds the maps.
         */
        private long componentsRevision = Long.MIN_VALUE;
        /**
         * Each body in a group maps to the same immutable set, which includes the body itself;
         * bodies with no links have no entry.
         */
        private final Map<UUID, Set<UUID>> components = new HashMap<>();
        private final Map<UUID, Set<UUID>> assemblyComponents = new HashMap<>();

        private void updateComponents() {
            if (componentsRevision == revision) {
                return;
            }
            componentsRevision = revision;
            components.clear();
            assemblyComponents.clear();
            // Marks whose links are gone are dropped here, since the removal paths leave them in
            // place.
            externalAttachments.retainAll(links.keySet());
            buildComponents(components, false);
            buildComponents(assemblyComponents, true);
        }

        /**
         * Builds an undirected adjacency from the links, then walks breadth-first from each body
         * not yet placed. For example, links A–B, B–C and D–E give {A, B, C} for A, B and C, and
         * {D, E} for D and E.
         */
        private void buildComponents(final Map<UUID, Set<UUID>> target, final boolean assembly) {
            final Map<UUID, Set<UUID>> adjacent = new HashMap<>();
            for (final Link link : links.values()) {
                if (assembly && externalAttachments.contains(link.handle())) {
                    continue;
                }
                final UUID first = link.first().getUniqueId();
                final UUID second = link.second().getUniqueId();
                adjacent.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
                adjacent.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
            }
            for (final UUID root : adjacent.keySet()) {
                if (target.containsKey(root)) {
                    continue;
                }
                final Set<UUID> ids = new HashSet<>();
                final ArrayDeque<UUID> pending = new ArrayDeque<>();
                ids.add(root);
                pending.add(root);
                while (!pending.isEmpty()) {
                    // Only ids taken from the adjacency are queued, so get never returns null
                    // here.
                    for (final UUID next : adjacent.get(pending.removeFirst())) {
                        if (ids.add(next)) {
                            pending.addLast(next);
                        }
                    }
                }
                // One immutable copy is shared by every member, so each group is stored once.
                final Set<UUID> component = Set.copyOf(ids);
                for (final UUID id : component) {
                    target.put(id, component);
                }
            }
        }
    }
}
