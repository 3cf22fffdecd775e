package com.solraro.gadgetsandgizmos.lib.inventory;

import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Marker for the proxy handlers exposed on an assembly host. Such block entities are skipped as assembly targets.
 */
public interface AssemblyResourceAccess {
    /**
     * A block entity implementing this is filtered out of assembly targets, so a proxy never
     * routes into itself or another proxy.
     */
    IFluidHandler getAssemblyFluidHandler();

    IEnergyStorage getAssemblyEnergyHandler();
}
