/*
 * Reconnects a kinetic consumer to the virtual kinetic source that drives it, through any
 * intermediate consumers. restore first walks upstream through each entity's source and collects
 * the chain until it reaches a VirtualKineticBlockEntity. It then walks back downstream and
 * re-attaches every link whose theoretical speed or network disagrees with what its
 * already-corrected source conveys. resolveSource maps a source position, and the virtual slot if
 * there is one, to the upstream entity.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import com.solraro.gadgetsandgizmos.lib.kinetics.KineticGraphHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Re-attaches a chain of kinetic consumers back to the virtual kinetic source that drives them. */
public final class VirtualKineticReload {
    private VirtualKineticReload() {
    }

    /**
     * Returns true when there is nothing to restore, such as on the client, at a real source or
     * with an unsourced link. Returns false when the chain loops, a source cannot be resolved, or
     * a conveyed speed is null or non-finite.
     */
    public static boolean restore(KineticBlockEntity consumer) {
        if (consumer.getLevel() == null || consumer.getLevel().isClientSide
                || consumer instanceof VirtualKineticBlockEntity) {
            return true;
        }

        List<KineticBlockEntity> chain = new ArrayList<>();
        Set<KineticBlockEntity> visited = new HashSet<>();
        KineticBlockEntity source = consumer;
        while (!(source instanceof VirtualKineticBlockEntity)) {
            if (source.isSource() || !source.hasSource()) {
                return true;
            }
            if (!visited.add(source)) {
                return false;
            }
            chain.add(source);
            source = resolveSource(source);
            if (source == null) {
                return false;
            }
        }

        // The chain is processed from the entity nearest the virtual source downward, so each
        // speed is computed from a source that has already been fixed. For example, with C sourced
        // by B and B sourced by V, the order is B from V, then C from B.
        for (int idx = chain.size() - 1; idx >= 0; --idx) {
            KineticBlockEntity target = chain.get(idx);
            Float speed = KineticGraphHelper.getConveyedSpeed(source, target);
            if (speed == null || !Float.isFinite(speed)) {
                return false;
            }
            if (target.getTheoreticalSpeed() != speed
                    || !Objects.equals(target.network, source.network)) {
                // Detaching before clearing the source, and setting updateSpeed before attaching
                // again, makes attachKinetics recompute the speed and network from scratch.
                target.detachKinetics();
                target.removeSource();
                target.updateSpeed = true;
                target.attachKinetics();
            }
            source = target;
        }
        return true;
    }

    @Nullable
    private static KineticBlockEntity resolveSource(KineticBlockEntity consumer) {
        Level level = consumer.getLevel();
        // Returns null instead of reading a block entity at an unloaded position.
        if (level == null || !consumer.hasSource() || !level.isLoaded(consumer.source)) {
            return null;
        }
        BlockEntity source = level.getBlockEntity(consumer.source);
        // A slot encoded in the source position overrides the slot reported by the link. A slot of
        // 0 or more asks the provider for that virtual sub-node.
        int slot = consumer instanceof VirtualKineticSourceLink link
                ? link.ct$getConnectedVirtualKineticSlot() : -1;
        if (consumer.source instanceof VirtualKineticPos pos) {
            slot = pos.ct$getVirtualSlot();
        }
        if (slot >= 0) {
            return source instanceof VirtualKineticProvider provider
                    ? provider.ct$getVirtualKinetic(slot) : null;
        }
        return source instanceof KineticBlockEntity kinetic ? kinetic : null;
    }
}
