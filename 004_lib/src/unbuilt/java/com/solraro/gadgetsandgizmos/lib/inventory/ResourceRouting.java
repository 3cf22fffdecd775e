/*
 * Works out a block entity's item, fluid and energy handlers as a Pool, compares amounts against
 * thresholds, and moves resources between pools. access builds pools from capabilities, and
 * combine merges them. Every Pool's lists are reduced to distinct, non-null handlers by reference.
 * The move methods simulate first, then execute only what the target accepted. They skip any
 * target handler that also appears in the source.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Shared resource resolution, comparison, and movement.
 * Methods mutate the supplied storages.
 */
public final class ResourceRouting {
	private ResourceRouting() {
	}

	public enum Comparison {
		GREATER,
		LESS,
		EQUAL
	}

	/// Amount still needed to satisfy the comparison; a negative result is a surplus to remove.
	public static long demand(Comparison comparison, long amount, long threshold) {
		// Negative inputs are clamped to zero first. The result is the signed change that makes
		// the comparison hold, so positive means add and negative means remove.
		amount = Math.max(0L, amount);
		threshold = Math.max(0L, threshold);
		return switch (comparison) {
			// Strictly greater needs threshold + 1. For amount 5 and threshold 5 this gives 6 - 5
			// = 1. A threshold of Long.MAX_VALUE is used as is, so adding 1 cannot overflow.
			case GREATER -> amount > threshold ? 0L : (threshold == Long.MAX_VALUE ? threshold : threshold + 1L) - amount;
			// Strictly less aims at threshold - 1. For amount 5 and threshold 5 this gives 4 - 5 =
			// -1, a surplus of one. With threshold 0 the target is 0, so the whole amount is
			// surplus.
			case LESS -> amount < threshold ? 0L : Math.max(0L, threshold - 1L) - amount;
			// For EQUAL, threshold 10 and amount 13 give -3.
			case EQUAL -> threshold - amount;
		};
	}

	/**
	 * Groups the handlers of one or more blocks by resource type. The transfer methods visit them
	 * in list order.
	 */
	public record Pool(
			List<IItemHandler> items,
			List<IFluidHandler> fluids,
			List<IEnergyStorage> energy
	) {
		public static final Pool EMPTY = new Pool(List.of(), List.of(), List.of());

		/**
		 * Normalises every list through distinct, so a Pool never holds null or the same handler
		 * instance twice, whatever list the caller passed.
		 */
		public Pool {
			items = distinct(items);
			fluids = distinct(fluids);
			energy = distinct(energy);
		}

		public boolean isEmpty() {
			return items.isEmpty() && fluids.isEmpty() && energy.isEmpty();
		}
	}

	/**
	 * A single pool is returned as it is. Several pools are concatenated, and the constructor then
	 * drops handlers shared between them, keeping the first occurrence.
	 */
	public static Pool combine(List<Pool> pools) {
		if (pools.isEmpty()) return Pool.EMPTY;
		if (pools.size() == 1) return Objects.requireNonNull(pools.getFirst());
		List<IItemHandler> items = new ArrayList<>();
		List<IFluidHandler> fluids = new ArrayList<>();
		List<IEnergyStorage> energy = new ArrayList<>();
		for (Pool pool : pools) {
			items.addAll(pool.items());
			fluids.addAll(pool.fluids());
			energy.addAll(pool.energy());
		}
		return new Pool(items, fluids, energy);
	}

	public static Pool access(BlockEntity be, Direction face) {
		// Removed, level-less or unloaded block entities yield EMPTY, so no capability lookup is
		// made for them.
		if (be == null || be.isRemoved() || be.getLevel() == null || !be.getLevel().isLoaded(be.getBlockPos())) {
			return Pool.EMPTY;
		}
		// Such block entities supply their own pool, and the face is ignored.
		if (be instanceof LocalResourceStorage storage) {
			return storage.localResources();
		}
		return new Pool(
				capabilities(be, face, Capabilities.ItemHandler.BLOCK),
				capabilities(be, face, Capabilities.FluidHandler.BLOCK),
				capabilities(be, face, Capabilities.EnergyStorage.BLOCK));
	}

	/// Furnaces without a given face are accessed through their north face.
	public static Pool consumerAccess(BlockEntity be, Direction face) {
		if (face == null && be instanceof AbstractFurnaceBlockEntity) {
			face = Direction.NORTH;
		}
		return access(be, face);
	}

	private static <T> List<T> capabilities(BlockEntity be, Direction face, BlockCapability<T, Direction> capability) {
		// The given face is tried first, where a null face is the unsided query. A sided query
		// that finds nothing gives an empty list. Only a null face falls back to all six sides,
		// and the results are reduced by distinct because sides may share one handler.
		T direct = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, face);
		if (direct != null) return List.of(direct);
		if (face != null) return List.of();

		List<T> res = new ArrayList<>();
		for (Direction side : Direction.values()) {
			T handler = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, side);
			if (handler != null) res.add(handler);
		}
		return distinct(res);
	}

	public static <T> List<T> distinct(List<T> handlers) {
		// Shortcuts for zero or one element avoid building the identity set. A lone null becomes
		// an empty list.
		if (handlers.isEmpty()) return List.of();
		if (handlers.size() == 1) {
			T handler = handlers.getFirst();
			return handler == null ? List.of() : List.of(handler);
		}
		// Compares by reference, so two separate handlers that are equal by equals are both kept.
		Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<T> res = new ArrayList<>();
		for (T handler : handlers) {
			if (handler != null && seen.add(handler)) res.add(handler);
		}
		return List.copyOf(res);
	}

	public static ItemStack insertItem(Pool target, ItemStack offered, boolean simulate) {
		// Works on a copy, so offered is never changed. Handlers are filled in order until nothing
		// remains, and the leftover is returned.
		ItemStack remaining = offered.copy();
		for (IItemHandler handler : target.items()) {
			remaining = ItemHandlerHelper.insertItemStacked(handler, remaining, simulate);
			if (remaining.isEmpty()) break;
		}
		return remaining;
	}

	public static ItemStack extractItem(Pool source, Predicate<ItemStack> filter, int limit, boolean simulate) {
		ItemStack res = ItemStack.EMPTY;
		for (IItemHandler handler : source.items()) {
			// Collects a single item kind up to limit across all handlers. The first matching
			// stack fixes the kind, and later slots must have the same item and components.
			for (int slot = 0; slot < handler.getSlots() && res.getCount() < limit; slot++) {
				// Once a kind is fixed, the total is capped by its stack size. With limit 100, 16
				// already taken and a stack size of 64, this asks for min(100, 64) - 16 = 48.
				int remaining = (res.isEmpty() ? limit : Math.min(limit, res.getMaxStackSize())) - res.getCount();
				if (remaining <= 0) break;
				// A simulated peek lets the filter and kind check run before anything is really
				// removed.
				ItemStack available = handler.extractItem(slot, remaining, true);
				if (available.isEmpty() || !filter.test(available)) continue;
				if (!res.isEmpty() && !ItemStack.isSameItemSameComponents(res, available)) continue;
				var extracted = handler.extractItem(slot, Math.min(remaining, available.getMaxStackSize()), simulate);
				if (res.isEmpty()) {
					res = extracted.copy();
				} else {
					res.grow(extracted.getCount());
				}
			}
		}
		return res;
	}

	/**
	 * Only simulates, and returns true at the first item, fluid or energy that some target handler
	 * would take. Item slots are probed with up to 64 items each. Target handlers that also appear
	 * in the source are skipped.
	 */
	public static boolean canMove(Pool source, Pool target, Predicate<ItemStack> items, Predicate<FluidStack> fluids) {
		for (IItemHandler output : source.items()) {
			for (int idx = 0; idx < output.getSlots(); idx++) {
				ItemStack offer = output.extractItem(idx, 64, true);
				if (offer.isEmpty() || !items.test(offer)) continue;
				for (IItemHandler input : target.items()) {
					if (source.items().contains(input)) continue;
					for (int slot = 0; slot < input.getSlots(); slot++) {
						if (input.insertItem(slot, offer, true).getCount() < offer.getCount()) return true;
					}
				}
			}
		}
		for (IFluidHandler output : source.fluids()) {
			for (int idx = 0; idx < output.getTanks(); idx++) {
				FluidStack available = output.getFluidInTank(idx);
				if (available.isEmpty() || !fluids.test(available)) continue;
				FluidStack offer = output.drain(available, IFluidHandler.FluidAction.SIMULATE);
				if (offer.isEmpty()) continue;
				for (IFluidHandler input : target.fluids()) {
					if (!source.fluids().contains(input) && input.fill(offer, IFluidHandler.FluidAction.SIMULATE) > 0) return true;
				}
			}
		}
		for (IEnergyStorage output : source.energy()) {
			// Probes everything the storage would give up, without limit.
			int offer = output.extractEnergy(Integer.MAX_VALUE, true);
			if (offer <= 0) continue;
			for (IEnergyStorage input : target.energy()) {
				if (!source.energy().contains(input) && input.receiveEnergy(offer, true) > 0) return true;
			}
		}
		return false;
	}

	/**
	 * Every source and target pair gets the remaining budget limit - moved, and the method returns
	 * as soon as the total reaches limit.
	 */
	public static int moveItems(Pool source, Pool target, Predicate<ItemStack> filter, int limit) {
		int moved = 0;
		for (IItemHandler output : source.items()) {
			for (IItemHandler input : target.items()) {
				if (source.items().contains(input)) continue;
				moved += ItemTransfers.move(output, input, filter, limit - moved);
				if (moved >= limit) return moved;
			}
		}
		return moved;
	}

	/**
	 * Each handler is offered only what earlier handlers left. If 1000 is offered and the first
	 * takes 600, the second is offered 400.
	 */
	public static int insertFluid(Pool target, FluidStack offered, boolean simulate) {
		if (offered.isEmpty()) return 0;
		int accepted = 0;
		for (IFluidHandler handler : target.fluids()) {
			FluidStack remaining = offered.copyWithAmount(offered.getAmount() - accepted);
			accepted += handler.fill(remaining, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
			if (accepted >= offered.getAmount()) break;
		}
		return accepted;
	}

	public static FluidStack extractFluid(Pool source, Predicate<FluidStack> filter, int limit, boolean simulate) {
		FluidStack res = FluidStack.EMPTY;
		for (IFluidHandler handler : source.fluids()) {
			// The break after a non-empty drain leaves the tank loop, so each handler gives from
			// at most one tank. Later handlers may still add the same fluid until limit is
			// reached.
			for (int tank = 0; tank < handler.getTanks() && res.getAmount() < limit; tank++) {
				FluidStack available = handler.getFluidInTank(tank);
				if (available.isEmpty() || !filter.test(available)) continue;
				if (!res.isEmpty() && !FluidStack.isSameFluidSameComponents(res, available)) continue;
				FluidStack drained = handler.drain(available.copyWithAmount(limit - res.getAmount()),
						simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
				if (res.isEmpty()) res = drained.copy();
				else res.grow(drained.getAmount());
				if (!drained.isEmpty()) break;
			}
		}
		return res;
	}

	public static int moveFluids(Pool source, Pool target, Predicate<FluidStack> filter, int limit) {
		// Handlers that also appear in the source are removed from the target, and the items and
		// energy are left out, so a tank cannot fill itself.
		target = new Pool(List.of(), target.fluids().stream().filter(input -> !source.fluids().contains(input)).toList(), List.of());
		int moved = 0;
		for (IFluidHandler output : source.fluids()) {
			if (target.fluids().contains(output)) continue;
			for (int tank = 0; tank < output.getTanks() && moved < limit; tank++) {
				FluidStack available = output.getFluidInTank(tank);
				if (available.isEmpty() || !filter.test(available)) continue;
				// Simulates draining up to the remaining budget, then simulates the insert to
				// learn how much the target takes. Only that much is really drained. For a budget
				// of 1000, 800 in the tank and a target that accepts 500, exactly 500 is drained.
				FluidStack offer = output.drain(available.copyWithAmount(limit - moved), IFluidHandler.FluidAction.SIMULATE);
				int accepted = insertFluid(target, offer, true);
				if (accepted == 0) continue;
				FluidStack drained = output.drain(offer.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
				int delivered = insertFluid(target, drained, false);
				moved += delivered;
				// Whatever the target refuses when it really runs is filled back into the source
				// tank.
				if (delivered < drained.getAmount()) {
					output.fill(drained.copyWithAmount(drained.getAmount() - delivered), IFluidHandler.FluidAction.EXECUTE);
				}
			}
		}
		return moved;
	}

	public static int insertEnergy(Pool target, int amount, boolean simulate) {
		int moved = 0;
		for (IEnergyStorage handler : target.energy()) {
			// Math.max keeps the request from going negative once earlier handlers have covered
			// the amount.
			moved += handler.receiveEnergy(Math.max(0, amount - moved), simulate);
			if (moved >= amount) break;
		}
		return moved;
	}

	public static int extractEnergy(Pool source, int amount, boolean simulate) {
		int moved = 0;
		for (IEnergyStorage handler : source.energy()) {
			// Extracts in handler order until the amount is covered, and returns the total
			// actually taken.
			moved += handler.extractEnergy(Math.max(0, amount - moved), simulate);
			if (moved >= amount) break;
		}
		return moved;
	}

	public static int moveEnergy(Pool source, Pool target, int limit) {
		// Keeps only the energy storages that are not also sources, as moveFluids does for tanks.
		target = new Pool(List.of(), List.of(), target.energy().stream().filter(input -> !source.energy().contains(input)).toList());
		int moved = 0;
		for (IEnergyStorage output : source.energy()) {
			if (target.energy().contains(output)) continue;
			// Uses the same order as moveFluids: simulate the extract, simulate the insert,
			// extract what was accepted, then insert it for real.
			int offer = output.extractEnergy(Math.max(0, limit - moved), true);
			int accepted = insertEnergy(target, offer, true);
			int extracted = output.extractEnergy(accepted, false);
			int delivered = insertEnergy(target, extracted, false);
			moved += delivered;
			// Energy the target refused when it really ran is handed back to the source storage.
			if (delivered < extracted) output.receiveEnergy(extracted - delivered, false);
			if (moved >= limit) break;
		}
		return moved;
	}
}
