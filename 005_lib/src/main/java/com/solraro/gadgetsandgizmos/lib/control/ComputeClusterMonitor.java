/*
 * Keeps a weakly held set of monitor sources and, on every fifth server tick, pushes each one a
 * snapshot of its compute cluster's statistics. The first track call installs the tick listener.
 * Each tick then drops block entities that were removed or replaced, sends NONE to sources that
 * are disabled or whose mount space is blocked, and builds stats for the rest from the modules of
 * their connected multiblock. Within one tick, snapshots are cached per level and per member
 * position, so all members of a group share a single computed snapshot.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.blockentity.BlockShapeClearance;
import com.solraro.gadgetsandgizmos.lib.multiblock.ConnectedBlockGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ComputeClusterMonitor {
    /**
     * Weak keys let discarded block entities be collected without being untracked; the set is only
     * touched inside the class's synchronized methods.
     */
    private static final Set<Source> TRACKED =
        Collections.newSetFromMap(new WeakHashMap<>());

    private static boolean installed;

    public interface Source extends UpgradeModule {
        boolean computeMonitorEnabled();

        ComputeMonitorSnapshot computeMonitorSnapshot();

        void updateComputeMonitor(ComputeMonitorSnapshot snapshot);
    }

    private ComputeClusterMonitor() {
    }

    /**
     * Registers the listener on the event bus at most once per class load, guarded by the class
     * lock, so no ticks run before the first source exists.
     */
    public static synchronized void track(Source module) {
        if (!installed) {
            installed = true;
            NeoForge.EVENT_BUS.addListener(ComputeClusterMonitor::tick);
        }

        TRACKED.add(module);
    }

    /**
     * Checks the level first: && short-circuits, so a null level is never dereferenced. The entity
     * must still be the one stored at its own position, and the level's isLoaded serves as the
     * loaded test.
     */
    public static boolean exposed(BlockEntity module) {
        Level level = module.getLevel();
        return ComputeClusterMonitor.level(module)
            && level.getBlockEntity(module.getBlockPos()) == module
            && exposed(
                level, module.getBlockPos(), module.getBlockState(),
                level::isLoaded
            );
    }

    public static boolean exposed(
        BlockGetter level, BlockPos pos, BlockState state,
        Predicate<BlockPos> loaded
    ) {
        // Only surfaces whose computer face is UP and whose mount height is 1 to 16 sixteenths
        // qualify.
        if (!(state.getBlock() instanceof ComputerMountSurface support)
            || support.computerFace(state) != Direction.UP
            || support.computerMountHeight(state) <= 0
            || support.computerMountHeight(state) > 16) {
            return false;
        }

        // Example: a height of 12 gives bottom 0.75, so the box spans y 0.75 to 1.25 and reaches
        // into the block above.
        double bottom = support.computerMountHeight(state) / 16.0;

        return BlockShapeClearance.clear(
            pos, Shapes.box(0.0, bottom, 0.0, 1.0, bottom + 0.5, 1.0),
            local -> {
                // Unloaded positions yield null instead of having their state read.
                if (!loaded.test(local)) {
                    return null;
                }

                BlockState candidate = level.getBlockState(local);

                // Controller linker blocks count as shapeless, so they never block the mount
                // space.
                return candidate.getBlock()
                    instanceof ControllerLinkerSurface
                    ? Shapes.empty()
                    : candidate.getShape(level, local);
            }
        );
    }

    private static synchronized void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // Only ticks divisible by 5 do work: tick 10 runs, ticks 11 to 14 return at once.
        if (tick % 5 != 0) {
            return;
        }

        // The cache is rebuilt every run, so snapshots never carry over between runs.
        Map<Level, Map<BlockPos, ComputeMonitorSnapshot>> snapshots =
            new IdentityHashMap<>();

        // Iterates over a copy because removals below would otherwise break iteration of the live
        // set.
        for (Source module : List.copyOf(TRACKED)) {
            // Sources that are not block entities stay tracked but are never updated.
            if (!(module instanceof BlockEntity block)) {
                continue;
            }

            Level level = block.getLevel();

            // Modules of other servers or without a level are left tracked
            if (level == null || level.getServer() != server) {
                continue;
            }

            // Removed or replaced entities are untracked for good and must call track again to
            // receive updates.
            if (block.isRemoved()
                || level.getBlockEntity(block.getBlockPos()) != block) {
                TRACKED.remove(module);
                continue;
            }

            if (!module.enabled()
                || !module.computeMonitorEnabled()
                || !exposed(block)) {
                // Unqualified sources get NONE on every run, so their display clears instead of
                // keeping stale numbers.
                module.updateComputeMonitor(ComputeMonitorSnapshot.NONE);
                continue;
            }

            Map<BlockPos, ComputeMonitorSnapshot> levelCache =
                snapshots.computeIfAbsent(level, ignored -> new HashMap<>());

            ComputeMonitorSnapshot snapshot =
                levelCache.get(block.getBlockPos());

            // On a cache miss, modules are collected from every member position and deduplicated
            // by identity, so a module found at several positions counts once.
            if (snapshot == null) {
                ConnectedBlockGroup group =
                    module.multiblock();

                List<UpgradeModule> modules = new ArrayList<>();
                Set<UpgradeModule> seen =
                    Collections.newSetFromMap(new IdentityHashMap<>());

                for (BlockPos member : group.members()) {
                    UpgradeModule candidate =
                        UpgradeModuleConnections.find(level, member);

                    if (candidate != null && seen.add(candidate)) {
                        modules.add(candidate);
                    }
                }

                Map<String, Object> stats =
                    ComputeClusterStats.describe(server, modules);

                snapshot =
                    ComputeClusterStats.monitor(stats);

                // Stores the snapshot under every member position, so later sources in the same
                // group reuse it within this tick.
                for (BlockPos member : group.members()) {
                    levelCache.put(member, snapshot);
                }
            }

            module.updateComputeMonitor(snapshot);
        }
    }

    /**
     * True when the block entity has a level and has not been removed.
     */
    private static boolean level(BlockEntity block) {
        Level level = block.getLevel();

        return level != null && !block.isRemoved();
    }
}
