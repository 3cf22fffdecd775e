package com.solraro.gadgetsandgizmos.lib.inventory;

import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Lets a block entity restrict which fluids can be seen and extracted through its network view.
 */
public interface FluidExtractionPolicy {
    /**
     * False hides the stack from network views and blocks draining it.
     */
    boolean allowsFluidExtraction(FluidStack stack);
}
