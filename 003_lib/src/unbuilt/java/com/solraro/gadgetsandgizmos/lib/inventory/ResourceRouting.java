/*
 * Finds the item, fluid and energy handlers a block entity exposes and moves resources between
 * groups of them. A Pool holds three identity-deduplicated handler lists; access builds one from
 * capabilities and combine merges several. Insert and extract helpers walk a pool's handlers in
 * list order, and the move helpers pair a source with a target stripped of shared handlers,
 * simulating each step before executing it. demand turns a comparison against a threshold into a
 * signed amount to add or remove.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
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
 * Generic handler-level helpers for moving resources between pools of item, fluid and energy
 * handlers.
 */
public final class ResourceRouting {
	private ResourceRouting() {
	}

	public enum Comparison {
		GREATER,
		LESS,
		EQUAL
	}

	/**
	 * Returns how much must be added (positive) or removed (negative) for an observed amount to
	 * satisfy a comparison against a threshold. Negative inputs count as zero.
	 */
	public static long demand(Comparison comparison, long amount, long threshold) {
		amount = Math.max(0, amount);
		threshold = Math.max(0, threshold);
		return switch (comparison) {
			// GREATER needs one above the threshold: amount 3, threshold 5 gives 6 - 3 = 3; at
			// Long.MAX_VALUE the +1 is skipped so the sum cannot overflow.
			case GREATER -> amount > threshold ? 0 : (threshold == Long.MAX_VALUE ? threshold : threshold + 1) - amount;
			// LESS needs one below: amount 7, threshold 5 gives 4 - 7 = -3; a zero threshold
			// cannot be undercut, so it asks to remove the whole amount.
			case LESS -> amount < threshold ? 0 : Math.max(0, threshold - 1) - amount;
			case EQUAL -> threshold - amount;
		};
	}

	public record Pool(
			List<IItemHandler> items,
			List<IFluidHandler> fluids,
			List<IEnergyStorage> energy) {
		public static final Pool EMPTY = new Pool(List.of(), List.of(), List.of());

		/**
		 * Drops nulls and repeated handler instances and stores unmodifiable lists, so every Pool,
		 * including one built by combine, holds each handler once.
		 */
		public Pool {
			items = distinct(items);
			fluids = distinct(fluids);
			energy = distinct(energy);
		}

		public boolean isEmpty() {
			return this.items.isEmpty()
					&& this.fluids.isEmpty()
					&& this.energy.isEmpty();
		}
	}

	/**
	 * Concatenates in order; the Pool constructor then keeps the first occurrence of any handler
	 * shared between pools.
	 */
	public static Pool combine(List<Pool> pools) {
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

	/**
	 * Returns the handlers a loaded block entity exposes on the given face. With a null face and no
	 * unsided handler, the handlers of all sides are merged. A {@link LocalResourceStorage} supplies
	 * its own pool.
	 */
	public static Pool access(BlockEntity be, Direction face) {
		// Removed, detached or unloaded block entities yield an empty pool rather than being
		// queried.
		if (be == null || be.isRemoved() || be.getLevel() == null || !be.getLevel().isLoaded(be.getBlockPos()))
			return Pool.EMPTY;
		if (be instanceof LocalResourceStorage storage)
			return storage.localResources();
		return new Pool(
				capabilities(be, face, Capabilities.ItemHandler.BLOCK),
				capabilities(be, face, Capabilities.FluidHandler.BLOCK),
				capabilities(be, face, Capabilities.EnergyStorage.BLOCK));
	}

	/**
	 * Like {@link #access}, but a null face on a furnace is queried as the north face.
	 */
	public static Pool consumerAccess(BlockEntity be, Direction face) {
		// A null face on a furnace resolves to the handler it exposes on its north side instead of
		// the null-face query access would make.
		if (face == null && be instanceof AbstractFurnaceBlockEntity)
			face = Direction.NORTH;
		return access(be, face);
	}

	private static <T> List<T> capabilities(BlockEntity be, Direction face, BlockCapability<T, Direction> capability) {
		// A handler for the exact face wins; a sided query with none gets nothing, and only a null
		// face falls back to scanning all six sides.
		T direct = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, face);
		if (direct != null)
			return List.of(direct);
		if (face != null)
			return List.of();

		List<T> res = new ArrayList<>();
		for (Direction side : Direction.values()) {
			T handler = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, side);
			if (handler != null)
				res.add(handler);
		}
		// Sides returning the same handler instance collapse to one entry.
		return distinct(res);
	}

	/**
	 * Identity-based, so two handlers that are equal but distinct objects both remain.
	 */
	public static <T> List<T> distinct(List<T> handlers) {
		Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<T> res = new ArrayList<>();
		for (T handler : handlers)
			if (handler != null && seen.add(handler))
				res.add(handler);
		return List.copyOf(res);
	}

	public static ItemStack insertItem(Pool target, ItemStack offered, boolean simulate) {
		// Working on a copy leaves the caller's stack untouched; the result is what no handler
		// accepted, empty when everything fit.
		ItemStack remaining = offered.copy();
		for (IItemHandler handler : target.items()) {
			remaining = ItemHandlerHelper.insertItemStacked(handler, remaining, simulate);
			if (remaining.isEmpty())
				break;
		}
		return remaining;
	}

	public static ItemStack extractItem(Pool source, Predicate<ItemStack> filter, int limit, boolean simulate) {
		ItemStack res = ItemStack.EMPTY;
		for (IItemHandler handler : source.items()) {
			for (int slot = 0; slot < handler.getSlots() && res.getCount() < limit; slot++) {
				// Once a first stack is taken the cap drops to its stack size, so limit 100 with a
				// 64-stack item stops at 64.
				int remaining = (res.isEmpty() ? limit : Math.min(limit, res.getMaxStackSize()))
						- res.getCount();
				if (remaining <= 0)
					break;
				// The simulated probe lets the filter and kind check see the stack before anything
				// is really removed.
				ItemStack available = handler.extractItem(slot, remaining, true);
				if (!available.isEmpty()
						&& filter.test(available)
						&& (res.isEmpty() || ItemStack.isSameItemSameComponents(res, available))) {
					ItemStack extracted = handler.extractItem(slot,
							Math.min(remaining, available.getMaxStackSize()), simulate);
					if (res.isEmpty())
						res = extracted.copy();
					else
						res.grow(extracted.getCount());
				}
			}
		}
		return res;
	}

	/** Moves up to {@code limit} matching items from source handlers into target handlers not shared with the source. */
	public static int moveItems(Pool source, Pool target, Predicate<ItemStack> filter, int limit) {
		int moved = 0;
		for (IItemHandler output : source.items()) {
			for (IItemHandler input : target.items()) {
				// Skipping handlers the source also contains keeps items from moving out of a
				// handler and back into it.
				if (source.items().contains(input))
					continue;
				moved += ItemTransfers.move(output, input, filter, limit - moved);
				if (moved >= limit)
					return moved;
			}
		}
		return moved;
	}

	public static int insertFluid(Pool target, FluidStack offered, boolean simulate) {
		if (offered.isEmpty())
			return 0;
		int accepted = 0;
		for (IFluidHandler handler : target.fluids()) {
			// Each handler is offered only what earlier ones refused; the return value is the
			// total accepted.
			FluidStack remaining = offered.copyWithAmount(offered.getAmount() - accepted);
			accepted += handler.fill(remaining, simulate
					? IFluidHandler.FluidAction.SIMULATE
					: IFluidHandler.FluidAction.EXECUTE);
			if (accepted >= offered.getAmount())
				break;
		}
		return accepted;
	}

	public static FluidStack extractFluid(Pool source, Predicate<FluidStack> filter, int limit, boolean simulate) {
		FluidStack res = FluidStack.EMPTY;
		for (IFluidHandler handler : source.fluids()) {
			for (int tank = 0; tank < handler.getTanks() && res.getAmount() < limit; tank++) {
				FluidStack available = handler.getFluidInTank(tank);
				if (!available.isEmpty()
						&& filter.test(available)
						&& (res.isEmpty() || FluidStack.isSameFluidSameComponents(res, available))) {
					FluidStack drained = handler.drain(available.copyWithAmount(limit - res.getAmount()),
							simulate
							? IFluidHandler.FluidAction.SIMULATE
							: IFluidHandler.FluidAction.EXECUTE);
					if (res.isEmpty())
						res = drained.copy();
					else
						res.grow(drained.getAmount());
					// After one successful drain the rest of this handler's tanks are skipped and
					// the next handler is tried.
					if (!drained.isEmpty())
						break;
				}
			}
		}
		return res;
	}

	/** Transfers matching fluid using tank drain and fill actions. */
	public static int moveFluids(Pool source, Pool target, Predicate<FluidStack> filter, int limit) {
		// Target handlers that also belong to the source are removed so a tank never drains into
		// itself.
		target = new Pool(List.of(), target.fluids().stream()
				.filter(input -> !source.fluids().contains(input)).toList(), List.of());
		int moved = 0;
		for (IFluidHandler output : source.fluids()) {
			if (target.fluids().contains(output))
				continue;
			for (int tank = 0; tank < output.getTanks() && moved < limit; tank++) {
				FluidStack available = output.getFluidInTank(tank);
				if (available.isEmpty() || !filter.test(available))
					continue;
				// Simulate drain, simulate fill, then drain exactly what the target will take and
				// fill for real: 1000 available, limit 500, target room 300 drains and fills 300.
				FluidStack offer = output.drain(available.copyWithAmount(limit - moved),
						IFluidHandler.FluidAction.SIMULATE);
				int accepted = insertFluid(target, offer, true);
				if (accepted == 0)
					continue;
				FluidStack drained = output.drain(offer.copyWithAmount(accepted),
						IFluidHandler.FluidAction.EXECUTE);
				int delivered = insertFluid(target, drained, false);
				moved += delivered;
				// If the real fill falls short of the simulation, the excess is poured back into
				// the source tank.
				if (delivered < drained.getAmount()) {
					output.fill(drained.copyWithAmount(drained.getAmount() - delivered),
							IFluidHandler.FluidAction.EXECUTE);
				}
			}
		}
		return moved;
	}

	public static int insertEnergy(Pool target, int amount, boolean simulate) {
		int moved = 0;
		for (IEnergyStorage handler : target.energy()) {
			// Each storage is asked only for what earlier ones did not take, clamped at zero.
			moved += handler.receiveEnergy(Math.max(0, amount - moved), simulate);
			if (moved >= amount)
				return moved;
		}
		return moved;
	}

	public static int extractEnergy(Pool source, int amount, boolean simulate) {
		int moved = 0;
		for (IEnergyStorage handler : source.energy()) {
			moved += handler.extractEnergy(Math.max(0, amount - moved), simulate);
			if (moved >= amount)
				return moved;
		}
		return moved;
	}

	public static int moveEnergy(Pool source, Pool target, int limit) {
		target = new Pool(List.of(), List.of(), target.energy().stream()
				.filter(input -> !source.energy().contains(input)).toList());
		int moved = 0;
		for (IEnergyStorage output : source.energy()) {
			if (target.energy().contains(output))
				continue;
			// Same simulate-then-execute order as moveFluids: offer what the source could give,
			// ask what the target would take, extract only that, insert it, and return any
			// shortfall to the source.
			int offer = output.extractEnergy(Math.max(0, limit - moved), true);
			int accepted = insertEnergy(target, offer, true);
			int extracted = output.extractEnergy(accepted, false);
			int delivered = insertEnergy(target, extracted, false);
			moved += delivered;
			if (delivered < extracted) {
				output.receiveEnergy(extracted - delivered, false);
			}
			if (moved >= limit)
				return moved;
		}
		return moved;
	}

}
