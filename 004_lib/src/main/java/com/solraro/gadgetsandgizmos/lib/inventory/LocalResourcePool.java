/*
 * Keeps the last three handlers and the pool built from them, comparing by identity, so repeated
 * calls with the same handlers return the same pool object.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.List;

import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Caches a resource pool built from one item, fluid and energy handler, rebuilding it only when a handler changes. */
public final class LocalResourcePool {
    private IItemHandler items;
    private IFluidHandler fluids;
    private IEnergyStorage energy;
    private ResourceRouting.Pool pool = ResourceRouting.Pool.EMPTY;

    public ResourceRouting.Pool get(IItemHandler items, IFluidHandler fluids, IEnergyStorage energy) {
        // All three fields start null alongside Pool.EMPTY, so a call with three nulls returns
        // EMPTY without building anything.
        if (this.items == items && this.fluids == fluids && this.energy == energy) return pool;
        this.items = items;
        this.fluids = fluids;
        this.energy = energy;
        // A null handler becomes an empty list, not a list holding null.
        pool = new ResourceRouting.Pool(items == null ? List.of() : List.of(items),
                fluids == null ? List.of() : List.of(fluids), energy == null ? List.of() : List.of(energy));
        return pool;
    }
}
