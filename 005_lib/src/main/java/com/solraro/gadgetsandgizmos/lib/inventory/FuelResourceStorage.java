/*
 * Marks storage that offers a dedicated fuel pool. find prefers the block entity itself, then its
 * LocalResourceStorages adapter, and returns null when neither qualifies.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.level.block.entity.BlockEntity;

/// Exposes container resources dedicated to energy or fuel while remaining generic storage.
public interface FuelResourceStorage {
	ResourceRouting.Pool fuelResources();

	static FuelResourceStorage find(BlockEntity target) {
		if (target instanceof FuelResourceStorage storage) return storage;
		LocalResourceStorage local = LocalResourceStorages.find(target);
		return local instanceof FuelResourceStorage storage ? storage : null;
	}
}
