/*
 * Moves energy from each distinct source into each distinct target and returns the total that
 * targets actually accepted. Targets that cannot extract are served first, so pure receivers fill
 * before storages that could also give energy back out. Each source and target pair is negotiated
 * with simulated calls before the real extract and receive, and any shortfall is offered back to
 * the source.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.energy.IEnergyStorage;

public final class EnergyTransfer {

    private EnergyTransfer() {}

    public static long transfer(List<? extends IEnergyStorage> sources, List<? extends IEnergyStorage> targets) {
        List<IEnergyStorage> outputs = distinct(sources);
        List<IEnergyStorage> inputs = distinct(targets);
        // False sorts before true, so targets with canExtract false come first; List.sort is
        // stable, so order is otherwise kept.
        inputs.sort(Comparator.comparing(IEnergyStorage::canExtract));
        long transferred = 0L;
        for (IEnergyStorage target : inputs) {
            if (!target.canReceive()) {
                continue;
            }
            for (IEnergyStorage source : outputs) {
                // A storage listed as both source and target never feeds itself.
                if (source == target || !source.canExtract()) {
                    continue;
                }
                int requested = target.receiveEnergy(Integer.MAX_VALUE, true);
                // A full target stops the source loop and moves on to the next target.
                if (requested <= 0) {
                    break;
                }
                int offered = source.extractEnergy(requested, true);
                if (offered <= 0) {
                    continue;
                }
                // Three simulations narrow the amount: the target's room, what the source can give
                // of that, then what the target takes of the offer.
                int accepted = target.receiveEnergy(offered, true);
                if (accepted <= 0) {
                    continue;
                }
                int extracted = source.extractEnergy(accepted, false);
                if (extracted <= 0) {
                    continue;
                }
                int delivered = target.receiveEnergy(extracted, false);
                // Only delivered energy counts toward the total, not the amount extracted.
                transferred += delivered;
                // Give back whatever the target did not take
                if (delivered < extracted && source.canReceive()) {
                    source.receiveEnergy(extracted - delivered, false);
                }
            }
        }
        return transferred;
    }

    private static List<IEnergyStorage> distinct(List<? extends IEnergyStorage> storages) {
        // Duplicates are detected by reference, not by equals, and null entries are dropped.
        Set<IEnergyStorage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IEnergyStorage> result = new ArrayList<>();
        for (IEnergyStorage storage : storages) {
            if (storage != null && seen.add(storage)) {
                result.add(storage);
            }
        }
        return result;
    }
}
