/*
 * Moves Forge Energy from sources to targets using a simulate-then-commit handshake for each
 * target–source pair. supplyAdjacent gathers receive-only neighbours around a position and sends
 * them to transfer. Each individual handshake is bounded by int amounts, while the running total
 * is kept as a long.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Moves Forge Energy between storages. */
public final class EnergyTransfer {
    private EnergyTransfer() {}

    /** Pushes energy from the source into loaded adjacent receive-only storages. */
    public static long supplyAdjacent(Level level, BlockPos pos, IEnergyStorage source) {
        // Runs only on the server, and only when the source can extract.
        if (level == null || level.isClientSide || source == null || !source.canExtract()) {
            return 0L;
        }
        List<IEnergyStorage> targets = new ArrayList<>();
        for (Direction face : Direction.values()) {
            BlockPos target = pos.relative(face);
            // Unloaded neighbours are skipped before any capability lookup.
            if (!level.isLoaded(target)) {
                continue;
            }
            // The capability is queried on the neighbour's face that points back toward pos.
            IEnergyStorage candidate = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK, target, face.getOpposite()
            );
            // Neighbours that can also extract are excluded, as is the source itself.
            if (candidate != null && candidate != source && candidate.canReceive() && !candidate.canExtract()) {
                targets.add(candidate);
            }
        }
        return transfer(List.of(source), targets);
    }

    /** Moves energy from sources to receivers, filling receive-only targets first; returns the amount delivered. */
    public static long transfer(List<? extends IEnergyStorage> rawSources, List<? extends IEnergyStorage> rawTargets) {
        // Duplicates are removed by identity and nulls are dropped, so no pair is visited twice.
        List<IEnergyStorage> sources = distinct(rawSources);
        List<IEnergyStorage> targets = distinct(rawTargets);
        // false sorts before true, so receive-only targets come first. List.sort is stable, so
        // input order is kept within each group.
        targets.sort(Comparator.comparing(IEnergyStorage::canExtract));
        long moved = 0L;
        for (IEnergyStorage target : targets) {
            if (!target.canReceive()) {
                continue;
            }
            for (IEnergyStorage source : sources) {
                if (source == target || !source.canExtract()) {
                    continue;
                }
                // Asks how much the target could take. If it can take nothing, the target is full
                // and the loop moves on to the next target.
                int offer = target.receiveEnergy(Integer.MAX_VALUE, true);
                if (offer <= 0) {
                    break;
                }
                // Simulates the source side, then rechecks the target against that smaller amount.
                // For example, if the target offers 500 and the source can give 300, the target is
                // checked against 300.
                int extractable = source.extractEnergy(offer, true);
                if (extractable <= 0) {
                    continue;
                }
                int acceptable = target.receiveEnergy(extractable, true);
                if (acceptable <= 0) {
                    continue;
                }
                // Commits the extraction first, then the insertion. Only the amount actually
                // accepted is counted as moved.
                int extracted = source.extractEnergy(acceptable, false);
                if (extracted <= 0) {
                    continue;
                }
                int accepted = target.receiveEnergy(extracted, false);
                moved += accepted;
                if (accepted < extracted && source.canReceive()) {
                    source.receiveEnergy(extracted - accepted, false); // return what the target did not accept.
                }
            }
        }
        return moved;
    }

    /**
     * Keeps the first occurrence of each storage, in order.
     */
    private static List<IEnergyStorage> distinct(List<? extends IEnergyStorage> raw) {
        Set<IEnergyStorage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IEnergyStorage> result = new ArrayList<>();
        for (IEnergyStorage storage : raw) {
            if (storage != null && seen.add(storage)) {
                result.add(storage);
            }
        }
        return result;
    }
}
