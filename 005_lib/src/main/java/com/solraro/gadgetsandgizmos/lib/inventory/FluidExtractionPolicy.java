/*
 * Lets a block entity or its local storage decide which fluid stacks may be extracted. find checks
 * the block entity itself first, then the storage from LocalResourceStorages, and returns null
 * when neither implements the policy.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

/// Optional fluid-specific extraction permission.
public interface FluidExtractionPolicy {
	boolean allowsFluidExtraction(FluidStack stack);

	static FluidExtractionPolicy find(BlockEntity target) {
		if (target instanceof FluidExtractionPolicy policy) return policy;
		LocalResourceStorage local = LocalResourceStorages.find(target);
		return local instanceof FluidExtractionPolicy policy ? policy : null;
	}
}
