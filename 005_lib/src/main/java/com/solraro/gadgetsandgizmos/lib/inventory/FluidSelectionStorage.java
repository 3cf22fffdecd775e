/*
 * Local storage that keeps two fluid filters as registry id strings, one for pump extraction and
 * one for fuel, with an empty string meaning any fluid. registeredFluid validates user input
 * before it is stored, and matches applies a filter to a stack. The default methods wrap the local
 * fluid handlers, or the whole container network, in FilteredFluidHandler with the matching
 * filter.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A local storage with separate fluid selections for fuel and pump
 * extraction
 */
public interface FluidSelectionStorage extends LocalResourceStorage, FuelResourceStorage, FluidExtractionPolicy {
	String fuelFluid();

	String pumpFluid();

	void selectFluid(boolean pump, String fluid);

	static FluidSelectionStorage find(BlockEntity target) {
		LocalResourceStorage storage = LocalResourceStorages.find(target);
		return storage instanceof FluidSelectionStorage selected ? selected : null;
	}

	/// Normalizes to a registered fluid ID, and an empty value means unrestricted.
	static String registeredFluid(String value) {
		// Null or blank input becomes unrestricted instead of throwing.
		if (value == null || value.isBlank()) return "";
		ResourceLocation id = ResourceLocation.tryParse(value.strip());
		// Rejects unparseable ids, unregistered ids and the empty fluid; " minecraft:water " is
		// stripped and returned as "minecraft:water".
		if (id == null || !BuiltInRegistries.FLUID.containsKey(id)
				|| BuiltInRegistries.FLUID.get(id) == Fluids.EMPTY)
			throw new IllegalArgumentException("Choose a registered fluid");
		return id.toString();
	}

	static boolean matches(String selected, FluidStack stack) {
		// Empty stacks never match, even under an unrestricted filter; selected must not be null.
		return !stack.isEmpty() && (selected.isEmpty()
				|| selected.equals(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString()));
	}

	@Override
	default boolean allowsFluidExtraction(FluidStack stack) {
		return matches(pumpFluid(), stack);
	}

	@Override
	default ResourceRouting.Pool fuelResources() {
		// Each local fluid handler is wrapped separately. The filter reads fuelFluid() on every
		// check, so a later selection change applies without rebuilding the pool.
		List<IFluidHandler> handlers = localResources().fluids().stream()
				.<IFluidHandler>map(handler -> new FilteredFluidHandler(() -> handler, stack -> matches(fuelFluid(), stack)))
				.toList();
		// The pool carries only fluid handlers; its other two lists are empty.
		return new ResourceRouting.Pool(List.of(), handlers, List.of());
	}

	/// Creates a fluid handler over the target's container network, limited by the extraction policy.
	static IFluidHandler bucketHandler(BlockEntity target) {
		FluidSelectionStorage storage = find(target);
		// Targets without fluid selections get no bucket handler.
		if (storage == null) return null;
		ContainerNetworkAccess network = new ContainerNetworkAccess(target);
		// The handler spans the target's whole container network, not just its local storage, and
		// filters by the pump selection.
		return new FilteredFluidHandler(() -> network, storage::allowsFluidExtraction, false);
	}
}
