/*
 * Keeps a weak registry of source block entities, each with a function listing the storage it
 * links to, and builds those links into networks per Sable server level. The unfiltered connected
 * view is cached per level and rebuilt once per game tick, or after invalidate clears the cache.
 * Registering a new source or clearing a server bumps a revision counter, which callers can
 * compare to detect changes. The viewer-filtered connected view is recomputed from the sources on
 * every call, keeping only what the player may access.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerOrchestrator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Weak registry of storage networks, resolved per Sable server level.
 */
public final class ContainerStorageNetworks {
    /**
     * Weak keys let removed or unloaded sources be collected without an explicit untrack.
     */
    private static final Map<BlockEntity, Function<BlockEntity, List<BlockEntity>>>
            SOURCES = new WeakHashMap<>();
    private static final Map<ServerLevel, Topology> TOPOLOGIES = new WeakHashMap<>();
    /**
     * Rises by one on every invalidate or clear, so cached layouts built against an older value
     * know to rebuild.
     */
    private static long revision;

    private ContainerStorageNetworks() {}

    /**
     * Retains a worker source weakly, using its linked storage as membership.
     */
    public static void track(BlockEntity source) {
        if (source instanceof WorkerOrchestrator) {
            track(source, entity -> ((WorkerOrchestrator) entity).linkedStorage());
        }
    }

    /**
     * Retains a source whose membership is supplied by the given function.
     */
    public static void track(BlockEntity source,
            Function<BlockEntity, List<BlockEntity>> storage) {
        if (source == null || storage == null || source.getLevel() == null
                || source.getLevel().isClientSide) {
            return;
        }

        // Only a newly seen source invalidates the cache; tracking it again just replaces its
        // function.
        if (!SOURCES.containsKey(source)) {
            invalidate();
        }
        SOURCES.put(source, storage);
    }

    /**
     * Drops cached topologies and bumps the revision.
     */
    public static void invalidate() {
        TOPOLOGIES.clear();
        revision++;
    }

    public static long revision() {
        return revision;
    }

    public static void clear(MinecraftServer server) {
        // A source whose level is null is removed along with the given server's sources.
        SOURCES.keySet().removeIf(source -> source.getLevel() == null
                || source.getLevel().getServer() == server);
        TOPOLOGIES.keySet().removeIf(level -> level.getServer() == server);
        revision++;
    }

    /**
     * Resolves the merged network containing {@code selected}, keeping only available members.
     */
    public static List<BlockEntity> connected(BlockEntity selected) {
        if (!available(selected)) {
            return List.of();
        }

        ServerLevel level = SableLevelApi.serverLevel(selected.getLevel());
        if (level == null) {
            return List.of();
        }
        Topology topology = TOPOLOGIES.get(level);
        // A cached topology is reused only within the same game tick; a new tick or a cleared
        // cache rebuilds it.
        if (topology == null || topology.tick() != level.getGameTime()) {
            topology = topology(level);
            TOPOLOGIES.put(level, topology);
        }
        // A member that no source links to forms its own network of just its root entity. Members
        // that are no longer available are filtered out of the returned list.
        return topology.components()
                .getOrDefault(key(selected), List.of(root(selected))).stream()
                .filter(ContainerStorageNetworks::available)
                .toList();
    }

    /**
     * Merges source links into connected components. For each source, it collects its available
     * targets on this level along with every member of any component those targets already belong
     * to. It then maps every collected key to the merged list. Example: S1 linking A and B gives A
     * and B the list [A, B]; S2 linking B and C then pulls in [A, B] through B, so A, B and C all
     * map to [A, B, C].
     */
    private static Topology topology(ServerLevel level) {
        Map<Key, List<BlockEntity>> components = new LinkedHashMap<>();
        SOURCES.keySet().removeIf(candidate -> candidate == null || candidate.isRemoved());
        for (BlockEntity source : List.copyOf(SOURCES.keySet())) {
            if (!available(source) || SableLevelApi.serverLevel(source.getLevel()) != level) {
                continue;
            }

            Map<Key, BlockEntity> merged = new LinkedHashMap<>();
            for (BlockEntity target : SOURCES.get(source).apply(source)) {
                if (!available(target) || SableLevelApi.serverLevel(target.getLevel()) != level) {
                    continue;
                }

                // A target not yet in any component counts as a component holding only its root
                // entity.
                for (BlockEntity member : components.getOrDefault(
                        key(target), List.of(root(target)))) {
                    if (available(member)) {
                        merged.putIfAbsent(key(member), member);
                    }
                }
            }

            List<BlockEntity> network = List.copyOf(merged.values());
            // All members, including those pulled in from earlier components, are repointed to the
            // merged list.
            for (Key member : merged.keySet()) {
                components.put(member, network);
            }
        }
        return new Topology(level.getGameTime(), components);
    }

    /**
     * Resolves the network containing {@code selected} using only sources and storage the
     * viewer can access.
     */
    public static List<BlockEntity> connected(BlockEntity selected, ServerPlayer viewer) {
        if (selected == null || selected.getLevel() == null || viewer == null) {
            return List.of();
        }

        // Each source the viewer can access contributes one list of its accessible, non-removed
        // members, resolved to their roots.
        List<List<BlockEntity>> networks = new ArrayList<>();
        SOURCES.keySet().removeIf(candidate -> candidate == null || candidate.isRemoved());
        for (BlockEntity source : List.copyOf(SOURCES.keySet())) {
            if (SableLevelApi.serverLevel(source.getLevel())
                        != SableLevelApi.serverLevel(selected.getLevel())
                    || !accessible(source, viewer)) {
                continue;
            }

            networks.add(SOURCES.get(source).apply(source).stream()
                    .filter(candidate -> candidate != null && candidate.getLevel() != null
                            && !candidate.isRemoved())
                    .filter(candidate -> accessible(candidate, viewer))
                    .map(ContainerStorageNetworks::root)
                    .toList());
        }

        // If the viewer cannot access the selected entity, nothing seeds the set and the result is
        // empty.
        Map<Key, BlockEntity> connected = new LinkedHashMap<>();
        if (accessible(selected, viewer)) {
            connected.put(key(selected), root(selected));
        }

        // Adds every network list that touches the set so far and repeats until a full pass adds
        // nothing, which also joins lists linked only through an earlier addition. Example: lists
        // [A, B] and [B, C] starting from A reach A, B, C.
        boolean changed;
        do {
            changed = false;
            for (List<BlockEntity> network : networks) {
                if (network.stream().noneMatch(candidate ->
                        connected.containsKey(key(candidate)))) {
                    continue;
                }

                for (BlockEntity target : network) {
                    if (connected.putIfAbsent(key(target), target) == null) {
                        changed = true;
                    }
                }
            }
        } while (changed);
        return List.copyOf(connected.values());
    }

    private static boolean accessible(BlockEntity target, ServerPlayer viewer) {
        return available(target) && WorldAccessPolicy.canAccessLocal(viewer,
                viewer.serverLevel(), SableLevelApi.containingId(target), target.getBlockPos());
    }

    /**
     * Entities at the same identity position on the same level and sub-level share a key, so they
     * are counted as one member.
     */
    private static Key key(BlockEntity target) {
        return new Key(SableLevelApi.serverLevel(target.getLevel()),
                SableLevelApi.containingId(target),
                ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos()));
    }

    /**
     * Resolves to the block entity at the identity position when that position is loaded, and
     * otherwise falls back to the given entity.
     */
    private static BlockEntity root(BlockEntity target) {
        BlockPos pos = ContainerStorageIdentity.position(target.getLevel(), target.getBlockPos());
        if (!WorkerContainerAccess.isLoaded(target.getLevel(), pos)) {
            return target;
        }

        BlockEntity root = target.getLevel().getBlockEntity(pos);
        return root == null ? target : root;
    }

    private static boolean available(BlockEntity target) {
        return target != null && !target.isRemoved() && target.getLevel() != null
                && !target.getLevel().isClientSide
                && WorkerContainerAccess.isLoaded(target.getLevel(), target.getBlockPos());
    }

    private record Key(ServerLevel level, UUID subLevelId, BlockPos pos) {}
    private record Topology(long tick, Map<Key, List<BlockEntity>> components) {}
}
