/*
 * Caches, for a caller-supplied list of block entities, the energy endpoints on every face that
 * does not touch another member, and pushes power from one source into those that only receive.
 * tick rebuilds the cache when the level, the list object or its first member's position changes,
 * then pushes at most once per game tick. invalidate makes the next tick rebuild.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Push-routing cache for a group of block entities.
 *
 * <p>The router receives group membership from the caller. It scans the six
 * faces of each member position and remembers the external endpoints; faces
 * that touch another member of the group are skipped.
 */
public final class EnergyOutputRouter {
    private Level level;
    /**
     * Compared by reference, so a caller that changes membership inside the same list object
     * without moving its first element must call invalidate.
     */
    private List<? extends BlockEntity> members;
    private BlockPos origin;
    private final List<Group> groups = new ArrayList<>();
    /**
     * Reused for each member to avoid allocating; a member has at most six faces, so a linear
     * identity scan is enough.
     */
    private final List<IEnergyStorage> seen = new ArrayList<>(6);
    private long tick = Long.MIN_VALUE;

    public void invalidate() {
        level = null;
        members = null;
        groups.clear();
        tick = Long.MIN_VALUE;
    }

    /**
     * Pushes power from the source into every pure receiver next to the group,
     * at most once per game tick. The cache is rebuilt when the level, the
     * member list or its first position changes.
     */
    public long tick(Level currentLevel, List<? extends BlockEntity> currentMembers, IEnergyStorage source) {
        if (currentLevel == null || currentLevel.isClientSide || source == null) return 0;

        BlockPos currentOrigin = currentMembers.isEmpty() ? null : currentMembers.getFirst().getBlockPos();
        if (level != currentLevel || members != currentMembers || !Objects.equals(origin, currentOrigin)) {
            rebuild(currentLevel, currentMembers);
        }

        long now = currentLevel.getGameTime();
        // rebuild resets tick, so after a rebuild a push can happen even if one already ran in
        // this tick.
        if (tick == now) return 0;
        tick = now;
        // The simulated full extract skips the whole scan when the source holds nothing it can
        // give.
        if (!source.canExtract() || source.extractEnergy(Integer.MAX_VALUE, true) <= 0) return 0;

        long pushed = 0;
        // The seen list skips a storage already reached through another face of
        // the same member, so it is not supplied twice.
        for (Group group : groups) {
            // A member removed, moved to another level or moved to another position since the
            // rebuild is skipped, and its stale ports go unused.
            if (group.owner().isRemoved() || group.owner().getLevel() != currentLevel
                    || !group.owner().getBlockPos().equals(group.pos())) {
                continue;
            }
            // seen is cleared per member, so a receiver touching two members can be supplied by
            // both, still bounded by what it accepts.
            seen.clear();
            for (EnergyEndpoint port : group.ports()) {
                IEnergyStorage energy = port.storage();
                // Only pure receivers are supplied; storages that can also extract are left alone,
                // as is the source itself.
                if (energy == null || energy == source || !energy.canReceive() || energy.canExtract()) {
                    continue;
                }
                boolean known = false;
                for (IEnergyStorage earlier : seen) {
                    if (earlier == energy) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    seen.add(energy);
                    pushed += EnergyTransfer.transfer(source, energy);
                }
            }
        }
        return pushed;
    }

    private void rebuild(Level currentLevel, List<? extends BlockEntity> currentMembers) {
        invalidate();
        level = currentLevel;
        members = currentMembers;
        origin = currentMembers.isEmpty() ? null : currentMembers.getFirst().getBlockPos().immutable();

        Set<BlockPos> sameMember = new HashSet<>();
        for (BlockEntity member : currentMembers) sameMember.add(member.getBlockPos().immutable());

        for (BlockEntity member : currentMembers) {
            List<EnergyEndpoint> ports = new ArrayList<>();
            for (Direction side : Direction.values()) {
                BlockPos neighbour = member.getBlockPos().relative(side);
                if (!sameMember.contains(neighbour)) {
                    ports.add(new EnergyEndpoint(currentLevel, neighbour, side.getOpposite()));
                }
            }
            // A member enclosed on all six faces by other members has no ports and gets no Group.
            if (!ports.isEmpty()) {
                groups.add(new Group(member, member.getBlockPos().immutable(), List.copyOf(ports)));
            }
        }
    }

    private record Group(BlockEntity owner, BlockPos pos, List<EnergyEndpoint> ports) {
    }
}
