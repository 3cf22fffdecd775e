/*
 * Lets a consumer report which virtual kinetic slot it is connected to. isSourcedBy counts two
 * entities as a source pair only when the consumer's source position and its virtual slot both
 * match.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public interface VirtualKineticSourceLink {
    int ct$getConnectedVirtualKineticSlot();

    default boolean ct$restoreVirtualSource() {
        return true;
    }

    /** Match Create's source relation, including virtual sub-node identity. */
    static boolean isSourcedBy(KineticBlockEntity consumer, KineticBlockEntity source) {
        if (!consumer.hasSource() || !consumer.source.equals(source.getBlockPos())) {
            return false;
        }
        // Here the link's slot takes precedence over a slot in the position. A plain consumer of a
        // plain source has -1 on both sides and so matches on position alone.
        int connectedSlot = consumer instanceof VirtualKineticSourceLink link
                ? link.ct$getConnectedVirtualKineticSlot()
                : consumer.source instanceof VirtualKineticPos pos ? pos.ct$getVirtualSlot() : -1;
        int sourceSlot = source instanceof VirtualKineticBlockEntity virtual
                ? virtual.ct$getVirtualKineticSlot() : -1;
        return connectedSlot == sourceSlot;
    }
}
