/*
 * Gives one capacity figure for any fluid handler. Shared-capacity tanks report their pooled
 * capacity, a FluidTank reports its own, and other handlers report the sum of their tank
 * capacities.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public interface SharedFluidCapacity {
    long sharedCapacity();

    static long capacity(final IFluidHandler handler) {
        if (handler instanceof final SharedFluidCapacity shared) {
            return shared.sharedCapacity();
        }

        if (handler instanceof final FluidTank tank) {
            return tank.getCapacity();
        }

        // Shared tanks never reach this sum, because their per-tank capacities overlap.
        long capacity = 0L;

        for (int idx = 0; idx < handler.getTanks(); idx++) {
            capacity += handler.getTankCapacity(idx);
        }

        return capacity;
    }
}
