/*
 * Declares one accessor, fuelResources, returning a ResourceRouting.Pool.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

public interface FuelResourceStorage {
    ResourceRouting.Pool fuelResources();
}
