/*
 * Keeps a weak registry of source block entities that each declare linked storage, and derives per
 * server level which storage blocks join into one network. A Topology is rebuilt at most once per
 * game tick per level; invalidate and clear drop cached topologies and bump the revision that
 * ContainerNetworkAccess compares to detect stale snapshots. Storage is identified by Key, built
 * from level, sub-level id and canonical position, so the halves of a large chest merge into one
 * entry. connected and routing read the cached topology, while the viewer overload recomputes
 * reachability through only the networks that player may access.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerOrchestrator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tracked sources link storage into networks that extend the connected component for a selected container.
 */
public final class ContainerStorageNetworks {
    /**
     * Weak keys let discarded block entities drop out without an explicit untrack.
     */
    private static final Map<BlockEntity, Source> SOURCES = new WeakHashMap<>();
    private static final Map<ServerLevel, Topology> TOPOLOGIES = new WeakHashMap<>();
    /**
     * Incremented by invalidate and clear; equal values tell ContainerNetworkAccess its snapshot
     * is still current.
     */
    private static long revision;

    private ContainerStorageNetworks() {
    }

    /**
     * Only a WorkerOrchestrator is tracked automatically; any other block entity passed here is
     * ignored.
     */
    public static void track(BlockEntity source) {
        if (source instanceof WorkerOrchestrator)
            track(source, be -> ((WorkerOrchestrator) be).linkedStorage());
    }

    public static void track(BlockEntity source, Function<BlockEntity, List<BlockEntity>> storage) {
        track(source, storage, be -> List.of());
    }

    public static void track(BlockEntity source, Function<BlockEntity, List<BlockEntity>> storage,
            Function<BlockEntity, ? extends Collection<UUID>> relatedSubLevels) {
        // Null arguments and sources without a level or on the client are silently ignored.
        if (source == null || storage == null || relatedSubLevels == null || source.getLevel() == null ||
                source.getLevel().isClientSide)
            return;
        // Only a newly seen source invalidates. Tracking a known source again just replaces its
        // functions, and their new links appear at the next per-tick rebuild.
        if (!SOURCES.containsKey(source))
            invalidate();
        SOURCES.put(source, new Source(storage, relatedSubLevels));
    }

    public static void invalidate() {
        TOPOLOGIES.clear();
        revision++;
    }

    public static long revision() {
        return revision;
    }

    /**
     * Also removes sources that have lost their level, then bumps the revision so existing
     * snapshots rebuild.
     */
    public static void clear(MinecraftServer server) {
        SOURCES.keySet().removeIf(source -> source.getLevel() == null || source.getLevel().getServer() == server);
        TOPOLOGIES.keySet().removeIf(level -> level.getServer() == server);
        revision++;
    }

    /**
     * Returns the cached component of selected, or just its root when no source links it, keeping
     * only members that are available now.
     */
    public static List<BlockEntity> connected(BlockEntity selected) {
        if (!available(selected))
            return List.of();
        Topology topology = current(selected);
        if (topology == null)
            return List.of();
        return topology.components().getOrDefault(key(selected), List.of(root(selected))).stream()
                .filter(ContainerStorageNetworks::available).toList();
    }

    private static Topology current(BlockEntity selected) {
        ServerLevel level = SableLevelApi.serverLevel(selected.getLevel());
        if (level == null)
            return null;
        Topology res = TOPOLOGIES.get(level);
        // A cached topology is reused only within the game tick it was built in.
        if (res == null || res.tick() != level.getGameTime()) {
            res = topology(level);
            TOPOLOGIES.put(level, res);
        }
        return res;
    }

    /**
     * Computed on first request and stored under every member's key, so all members of a component
     * share one Routing for the rest of the tick.
     */
    static ContainerNetworkAccess.Routing routing(BlockEntity selected) {
        if (!available(selected))
            return null;
        Topology topology = current(selected);
        if (topology == null)
            return null;
        Key key = key(selected);
        ContainerNetworkAccess.Routing res = topology.routes().get(key);
        if (res != null)
            return res;
        List<BlockEntity> members = topology.components().getOrDefault(key, List.of(root(selected)));
        res = ContainerNetworkAccess.routing(members);
        for (BlockEntity member : members)
            topology.routes().put(key(member), res);
        return res;
    }

    /**
     * Sources are processed in registry order. Each source's targets are merged with the
     * components they already belong to, so sources that share a storage block end up in one
     * component. Example: S1 links A and B, giving {A,B}; S2 links B and C, so B's {A,B} merges
     * with C into {A,B,C}, and all three keys are remapped to it.
     */
    private static Topology topology(ServerLevel level) {
        Map<Key, List<BlockEntity>> components = new LinkedHashMap<>();
        Map<BlockEntity, List<BlockEntity>> networks = new LinkedHashMap<>();
        SOURCES.keySet().removeIf(source -> source == null || source.isRemoved());
        // Iterates a copy so that changes to SOURCES during the loop do not affect it.
        for (BlockEntity source : List.copyOf(SOURCES.keySet())) {
            if (!available(source) || SableLevelApi.serverLevel(source.getLevel()) != level)
                continue;
            Map<Key, BlockEntity> merged = new LinkedHashMap<>();
            List<BlockEntity> linked = linkedStorage(source, level);
            networks.put(source, linked);
            for (BlockEntity target : linked)
                for (BlockEntity member : components.getOrDefault(key(target), List.of(root(target))))
                    if (available(member))
                        merged.putIfAbsent(key(member), member);
            List<BlockEntity> network = List.copyOf(merged.values());
            for (Key member : merged.keySet())
                components.put(member, network);
        }
        // The routes map starts empty and is filled lazily by routing.
        return new Topology(level.getGameTime(), components, networks, new LinkedHashMap<>());
    }

    /**
     * Builds a per-player closure. Only networks whose source the viewer can access are used, with
     * inaccessible members removed, and passes repeat until no network adds a new key. If selected
     * itself is inaccessible, the result is empty.
     */
    public static List<BlockEntity> connected(BlockEntity selected, ServerPlayer viewer) {
        if (selected == null || selected.getLevel() == null || viewer == null)
            return List.of();
        Topology topology = current(selected);
        if (topology == null)
            return List.of();
        List<List<BlockEntity>> networks = new java.util.ArrayList<>();
        for (Map.Entry<BlockEntity, List<BlockEntity>> network : topology.networks().entrySet()) {
            if (!accessible(network.getKey(), viewer))
                continue;
            networks.add(network.getValue().stream().filter(candidate -> accessible(candidate, viewer)).toList());
        }
        Map<Key, BlockEntity> connected = new LinkedHashMap<>();
        if (accessible(selected, viewer))
            connected.put(key(selected), root(selected));
        boolean changed;
        do {
            changed = false;
            for (List<BlockEntity> network : networks) {
                if (network.stream().noneMatch(candidate -> connected.containsKey(key(candidate))))
                    continue;
                for (BlockEntity target : network)
                    if (connected.putIfAbsent(key(target), target) == null)
                        changed = true;
            }
        } while (changed);
        return List.copyOf(connected.values());
    }

    /**
     * Keeps targets in the same server level. A target in a different sub-level is kept only when
     * both ids are non-null and the target's id is among the source's related sub-levels, which
     * are computed at most once per call. Every kept target is replaced by its root.
     */
    private static List<BlockEntity> linkedStorage(BlockEntity source, ServerLevel level) {
        Source adapter = SOURCES.get(source);
        java.util.UUID sourceId = SableLevelApi.containingId(source);
        java.util.Set<java.util.UUID> related = null;
        List<BlockEntity> storage = new java.util.ArrayList<>();
        for (BlockEntity target : adapter.storage().apply(source)) {
            if (!available(target) || SableLevelApi.serverLevel(target.getLevel()) != level)
                continue;
            java.util.UUID targetId = SableLevelApi.containingId(target);
            if (!java.util.Objects.equals(sourceId, targetId)) {
                if (sourceId == null || targetId == null)
                    continue;
                if (related == null) {
                    Collection<java.util.UUID> ids = adapter.relatedSubLevels().apply(source);
                    related = ids == null ? Set.of() : ids.stream().filter(Objects::nonNull)
                            .collect(java.util.stream.Collectors.toSet());
                }
                if (!related.contains(targetId))
                    continue;
            }
            storage.add(root(target));
        }
        return List.copyOf(storage);
    }

    /**
     * Requires the target to be available and the viewer to pass the world access policy at the
     * target's sub-level and position.
     */
    private static boolean accessible(BlockEntity target, ServerPlayer viewer) {
        return available(target) && WorldAccessPolicy.canAccessLocal(viewer, viewer.serverLevel(),
                SableLevelApi.containingId(target), target.getBlockPos());
    }

    /**
     * Uses the canonical position, so every part of a multi-block container produces an equal key.
     */
    private static Key key(BlockEntity target) {
        return new Key(SableLevelApi.serverLevel(target.getLevel()), SableLevelApi.containingId(target),
                ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos()));
    }

    /**
     * Returns the block entity at the canonical position when that position is loaded and has one;
     * otherwise returns target unchanged.
     */
    private static BlockEntity root(BlockEntity target) {
        BlockPos pos = ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos());
        if (!WorkerContainerAccess.isLoaded(target.getLevel(), pos))
            return target;
        BlockEntity root = LoadedBlockEntities.get(target.getLevel(), pos);
        return root == null ? target : root;
    }

    /**
     * Server-side, not removed, with a level, and at a position WorkerContainerAccess considers
     * loaded.
     */
    private static boolean available(BlockEntity target) {
        return target != null && !target.isRemoved() && target.getLevel() != null &&
                !target.getLevel().isClientSide &&
                WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos());
    }

    private record Key(ServerLevel level, java.util.UUID subLevelId, BlockPos pos) {
    }

    private record Source(Function<BlockEntity, List<BlockEntity>> storage,
            Function<BlockEntity, ? extends Collection<java.util.UUID>> relatedSubLevels) {
    }

    private record Topology(long tick, Map<Key, List<BlockEntity>> components,
            Map<BlockEntity, List<BlockEntity>> networks,
            Map<Key, ContainerNetworkAccess.Routing> routes) {
    }
}
