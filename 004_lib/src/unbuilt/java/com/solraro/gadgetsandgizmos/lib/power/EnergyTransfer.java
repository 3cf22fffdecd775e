/*
 * Moves energy from sources to targets with no buffer in between, through a sequence of simulated
 * calls followed by real extract and receive calls. supplyAdjacent collects neighbouring blocks
 * that only receive and passes them with the source to transfer, which does the matching.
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
 * Direct energy movement between storages and adjacent blocks.
 * Transfers match outputs to inputs directly through simulated extract/receive
 * calls — no internal buffer exists between any endpoints.
 */
public final class EnergyTransfer {
    private EnergyTransfer() {}

    /**
     * Matches {@code source} directly against adjacent receive-only block energy storages.
     */
    public static long supplyAdjacent(Level level, BlockPos pos, IEnergyStorage source) {
        // Nothing moves on the client, with a missing world or source, or from a source that
        // cannot extract.
        if (level == null || level.isClientSide || source == null || !source.canExtract()) return 0;
        List<IEnergyStorage> targets = new ArrayList<>();
        for (Direction face : Direction.values()) {
            BlockPos targetPos = pos.relative(face);
            // Unloaded neighbours are skipped, so the query does not load them.
            if (!level.isLoaded(targetPos)) continue;
            BlockState state = level.getBlockState(targetPos);
            BlockEntity entity = LoadedBlockEntities.get(level, targetPos);
            // A block that should have a block entity but has none loaded yet is skipped, rather
            // than queried without it.
            if (state.hasBlockEntity() && entity == null) continue;
            IEnergyStorage target = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK, targetPos, state, entity, face.getOpposite());
            // Only pure sinks qualify, and the source itself is never its own target.
            if (target != null && target != source && target.canReceive() && !target.canExtract()) targets.add(target);
        }
        return transfer(List.of(source), targets);
    }

    public static long transfer(List<? extends IEnergyStorage> sources, List<? extends IEnergyStorage> targets) {
        List<IEnergyStorage> outputs = distinct(sources);
        List<IEnergyStorage> inputs = distinct(targets);
        // false sorts before true, so targets that cannot extract are filled before two-way
        // storages.
        inputs.sort(Comparator.comparing(IEnergyStorage::canExtract)); // sink-only endpoints first
        long transferred = 0;
        for (IEnergyStorage target : inputs) {
            if (!target.canReceive()) continue;
            for (IEnergyStorage source : outputs) {
                if (source == target || !source.canExtract()) continue;
                // Each pairing first asks the target how much it could take. It then asks the
                // source how much of that it can give, and checks the target against that offer,
                // all simulated. Only then does it extract and receive for real. For example,
                // target room 500, source offer 300, target acceptance 300: 300 is extracted and
                // delivered.
                int requested = target.receiveEnergy(Integer.MAX_VALUE, true);
                // A target with no room ends the inner loop, and the next target is tried.
                if (requested <= 0) break;
                int offered = source.extractEnergy(requested, true);
                if (offered <= 0) continue;
                int accepted = target.receiveEnergy(offered, true);
                if (accepted <= 0) continue;
                int extracted = source.extractEnergy(accepted, false);
                if (extracted <= 0) continue;
                int delivered = target.receiveEnergy(extracted, false);
                transferred += delivered;
                // Only delivered energy is counted. Any shortfall goes back to the source when it
                // can receive, so it is not lost.
                if (delivered < extracted && source.canReceive())
                    source.receiveEnergy(extracted - delivered, false); // return what the target refused
            }
        }
        return transferred;
    }

    /**
     * Drops nulls and repeated instances by identity, and keeps the first occurrence in order.
     */
    private static List<IEnergyStorage> distinct(List<? extends IEnergyStorage> storages) {
        Set<IEnergyStorage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<IEnergyStorage> result = new ArrayList<>();
        for (IEnergyStorage storage : storages)
            if (storage != null && seen.add(storage)) result.add(storage);
        return result;
    }
}
