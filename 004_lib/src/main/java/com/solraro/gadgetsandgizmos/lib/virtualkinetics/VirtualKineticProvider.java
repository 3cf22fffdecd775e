/*
 * A block entity that hosts virtual kinetic block entities (sub-nodes of one block), addressed by
 * slot.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

public interface VirtualKineticProvider {
    /** The virtual kinetic block entity in the slot, or null when the slot is empty. */
    KineticBlockEntity ct$getVirtualKinetic(int slot);

    /** Every virtual kinetic block entity the provider hosts. */
    List<KineticBlockEntity> ct$getVirtualKinetics();
}
