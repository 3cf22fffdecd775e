/*
 * A kinetic source position that also names a virtual sub-node of the block entity there: the
 * slot says which of the provider's virtual kinetic block entities the link points at.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import net.minecraft.core.BlockPos;

public class VirtualKineticPos extends BlockPos {
    private final int slot;

    public VirtualKineticPos(BlockPos pos, int slot) {
        super(pos.getX(), pos.getY(), pos.getZ());
        this.slot = slot;
    }

    public int ct$getVirtualSlot() {
        return slot;
    }
}
