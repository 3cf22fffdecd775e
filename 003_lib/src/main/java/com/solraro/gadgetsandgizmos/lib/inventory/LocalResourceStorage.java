/*
 * Declares one accessor, localResources, returning a ResourceRouting.Pool.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

public interface LocalResourceStorage {
    ResourceRouting.Pool localResources();
}
