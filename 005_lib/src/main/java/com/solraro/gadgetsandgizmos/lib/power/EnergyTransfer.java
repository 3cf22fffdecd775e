/*
 * Moves Forge Energy between IEnergyStorage objects: from one source to one target, from many
 * sources to many targets, to a machine's adjacent pure receivers, or as a capacity-proportional
 * balance between two storages. Each move asks the target what it wants, the source what it can
 * give, and the target again before extracting for real. Whatever the target then refuses at
 * commit is handed back to the source. route differs from transfer only in refusing moves between
 * two storages that both extract and receive.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Small deterministic Forge Energy exchanges.
 *
 * <p>Every movement is simulated before it is committed. A receiver can limit
 * the accepted amount, so the sender must never assume that the requested
 * amount of power entered the target.
 */
public final class EnergyTransfer {
    private EnergyTransfer() {
    }

    public static long supplyAdjacent(Level level, BlockPos machine, IEnergyStorage machineStorage) {
        if (level == null || level.isClientSide || machineStorage == null || !machineStorage.canExtract()) {
            return 0;
        }

        List<IEnergyStorage> targets = new ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos neighbour = machine.relative(side);
            if (!level.isLoaded(neighbour)) continue;

            BlockState state = level.getBlockState(neighbour);
            BlockEntity blockEntity = LoadedBlockEntities.get(level, neighbour);
            // A block that should have a block entity but has none loaded is skipped and not
            // queried for a capability.
            if (state.hasBlockEntity() && blockEntity == null) continue;

            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    neighbour, state, blockEntity, side.getOpposite());
            // Only pure receivers are supplied; bidirectional neighbours are skipped.
            if (target != null && target != machineStorage && target.canReceive() && !target.canExtract()) {
                targets.add(target);
            }
        }
        // The list overload with circulation allowed is used; the filter above has already
        // excluded storages that can extract.
        return transfer(List.of(machineStorage), targets);
    }

    /**
     * Moves power from the sources to the targets, including between two
     * bidirectional storages.
     */
    public static long transfer(List<? extends IEnergyStorage> sources, List<? extends IEnergyStorage> targets) {
        return transfer(sources, targets, true);
    }

    public static long route(List<? extends IEnergyStorage> sources, List<? extends IEnergyStorage> targets) {
        return transfer(sources, targets, false);
    }

    /**
     * Moves as much power as the target accepts, simulating each step before
     * committing it and returning any rejected remainder to the source.
     *
     * @return energy accepted by the target
     */
    public static int transfer(IEnergyStorage source, IEnergyStorage target) {
        if (source == null || target == null || source == target
                || !source.canExtract() || !target.canReceive()) {
            return 0;
        }

        // Example: the target wants 500 and the source holds 300, so available and accepted are
        // 300. If the committed receive takes only 250, the 50 extra go back to a source that can
        // receive, and are not returned otherwise.
        int wanted = target.receiveEnergy(Integer.MAX_VALUE, true);
        if (wanted <= 0) return 0;
        int available = source.extractEnergy(wanted, true);
        if (available <= 0) return 0;
        int accepted = target.receiveEnergy(available, true);
        if (accepted <= 0) return 0;

        int taken = source.extractEnergy(accepted, false);
        if (taken <= 0) return 0;
        int received = target.receiveEnergy(taken, false);
        if (received < taken && source.canReceive()) {
            // Return the remainder to the source.
            source.receiveEnergy(taken - received, false);
        }
        return received;
    }

    /**
     * Shares the current stored amount proportionally by capacity, moving at
     * most the given maximum.
     */
    public static int balance(IEnergyStorage source, IEnergyStorage target, int maximum) {
        if (source == null || target == null || source == target || maximum <= 0
                || !source.canExtract() || !target.canReceive()) {
            return 0;
        }

        long sourceCapacity = source.getMaxEnergyStored();
        long targetCapacity = target.getMaxEnergyStored();
        if (sourceCapacity <= 0 || targetCapacity <= 0) return 0;

        // Compares fill ratios by cross-multiplying in long: 800 of 1000 against 200 of 1000 gives
        // 600000, divided by 2000 is 300, which leaves both at 500.
        long difference = source.getEnergyStored() * targetCapacity
                - target.getEnergyStored() * sourceCapacity;
        // A negative difference clamps to 0, so power only moves from source to target here, and
        // never more than maximum.
        int wanted = (int) Math.min(maximum, Math.max(0, difference / (sourceCapacity + targetCapacity)));
        if (wanted <= 0) return 0;

        // The offer is capped by the source's simulated extract, so the commit asks for no more
        // than both sides agreed to.
        int accepted = target.receiveEnergy(Math.min(wanted, source.extractEnergy(wanted, true)), true);
        int taken = source.extractEnergy(accepted, false);
        int received = target.receiveEnergy(taken, false);
        if (received < taken && source.canReceive()) {
            // If the target rejects at execution time after accepting in
            // simulation, the source gets the remainder back in the same method.
            source.receiveEnergy(taken - received, false);
        }
        return received;
    }

    /**
     * @return true when movement cannot form an active-to-active cycle; passive or
     *         one-way routes are always permitted.
     */
    public static boolean canRoute(IEnergyStorage source, IEnergyStorage target) {
        // A storage is never routed to itself, and null on either side refuses the route.
        if (source == null || target == null || source == target) {
            return false;
        }
        // Routing is refused only when both sides can extract and receive.
        return !isBidirectional(source) || !isBidirectional(target);
    }

    public static boolean isBidirectional(IEnergyStorage storage) {
        return storage != null && storage.canExtract() && storage.canReceive();
    }

    private static long transfer(List<? extends IEnergyStorage> sources, List<? extends IEnergyStorage> targets,
                                 boolean allowCirculation) {
        List<IEnergyStorage> drains = distinct(sources);
        // Pure receivers are filled before storages that can also extract.
        List<IEnergyStorage> sinks = distinct(targets);
        // Booleans sort false first, and the sort is stable, so the caller's order is kept among
        // pure receivers and among bidirectional ones.
        sinks.sort(Comparator.comparing(IEnergyStorage::canExtract));

        long moved = 0;
        for (IEnergyStorage target : sinks) {
            if (!target.canReceive()) continue;
            // Each target is filled from the sources in order until it reports it wants nothing; a
            // source that cannot give moves on to the next.
            for (IEnergyStorage source : drains) {
                if (source == target || !source.canExtract()
                        || (!allowCirculation && !canRoute(source, target))) {
                    continue;
                }
                int wanted = target.receiveEnergy(Integer.MAX_VALUE, true);
                if (wanted <= 0) break; // target is full; no later source can help
                int available = source.extractEnergy(wanted, true);
                if (available <= 0) continue;
                int accepted = target.receiveEnergy(available, true);
                if (accepted <= 0) continue;
                int taken = source.extractEnergy(accepted, false);
                if (taken <= 0) continue;

                int received = target.receiveEnergy(taken, false);
                // moved counts only what targets actually received, not what was extracted.
                moved += received;
                if (received < taken && source.canReceive()) {
                    source.receiveEnergy(taken - received, false);
                }

            }
        }
        return moved;
    }

    private static List<IEnergyStorage> distinct(List<? extends IEnergyStorage> storages) {
        // Duplicates are found by identity and nulls are dropped, keeping first-occurrence order,
        // so one storage listed twice is drained or filled once.
        Set<IEnergyStorage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IEnergyStorage> result = new ArrayList<>();
        for (IEnergyStorage storage : storages) {
            if (storage != null && seen.add(storage)) result.add(storage);
        }
        return result;
    }
}
