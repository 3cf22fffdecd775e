/*
 * Spreads items, fluids and energy across a list of handler pools so that each handler ends up
 * near the same fraction of its capacity. balance merges the pools and finds each distinct item
 * and fluid kind that passes the caller's filter. It wraps every handler as a Buffer measured for
 * that kind and hands the buffers to equalize. equalize computes proportional targets and pairs
 * over-full donors with under-full receivers through a Mover that calls the ResourceRouting move
 * methods. Item kinds share one item budget and fluid kinds one fluid budget, taken in discovery
 * order, and every pool that actually sent or received is returned.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting.Pool;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Equalizes matching item, fluid and energy resources across compatible storage blocks. Every
 * resource type is balanced independently through {@link ResourceRouting}.
 */
public final class ResourceBalancer {
	private ResourceBalancer() {
	}

	/**
	 * Per-call transfer budgets for each resource type; negative values are clamped to zero, and a
	 * zero budget skips that type's pass entirely.
	 */
	public record Limits(int items, int fluids, int energy) {
		public Limits {
			items = Math.max(0, items);
			fluids = Math.max(0, fluids);
			energy = Math.max(0, energy);
		}
	}

	/**
	 * Amounts actually moved per type, plus the merged pool of every handler that took part in a
	 * nonzero move; the Pool constructor removes repeats.
	 */
	public record Result(int items, int fluids, int energy, Pool changed) {
		public boolean moved() {
			return this.items > 0 || this.fluids > 0 || this.energy > 0;
		}
	}

	/**
	 * Balances the given {@code buffers} according to the caller's resource filters.
	 * Each buffer contributes its currently available resources together with the capacity for that
	 * resource; buffers that do not accept a type simply do not join that type's balancing set.
	 */
	public static Result balance(List<Pool> buffers, Predicate<ItemStack> items,
			Predicate<FluidStack> fluids, Limits limits) {
		// Merging removes handlers listed in more than one buffer, so a shared handler is measured
		// and balanced once rather than once per buffer.
		Pool all = ResourceRouting.combine(buffers);
		List<Pool> changed = new ArrayList<>();
		int itemMoved = 0;
		int fluidMoved = 0;
		int energyMoved = 0;

		if (limits.items() > 0) {
			// Keyed by item plus component patch so stacks with different data stay separate
			// kinds; putIfAbsent keeps the first stack seen, and insertion order decides which
			// kind is balanced first.
			LinkedHashMap<ItemKey, ItemStack> types = new LinkedHashMap<>();
			for (IItemHandler handler : all.items()) {
				for (int slot = 0; slot < handler.getSlots(); slot++) {
					ItemStack stack = handler.getStackInSlot(slot);
					if (!stack.isEmpty() && items.test(stack)) {
						types.putIfAbsent(new ItemKey(stack.getItem(), stack.getComponentsPatch()),
								stack.copyWithCount(1));
					}
				}
			}

			for (ItemStack type : types.values()) {
				List<Buffer> nodes = new ArrayList<>();
				for (IItemHandler handler : all.items())
					nodes.add(itemBuffer(handler, type));
				// Each kind gets only what is left of the shared item budget: with a limit of 64
				// and 40 already moved for an earlier kind, this kind may move at most 24.
				itemMoved += equalize(nodes, limits.items() - itemMoved, changed,
						(from, to, amount) -> ResourceRouting.moveItems(from.pool, to.pool,
								candidate -> ItemStack.isSameItemSameComponents(type, candidate), amount));
				if (itemMoved >= limits.items())
					break;
			}
		}

		if (limits.fluids() > 0) {
			LinkedHashMap<FluidKey, FluidStack> types = new LinkedHashMap<>();
			for (IFluidHandler handler : all.fluids()) {
				for (int tank = 0; tank < handler.getTanks(); tank++) {
					FluidStack stack = handler.getFluidInTank(tank);
					if (!stack.isEmpty() && fluids.test(stack)) {
						types.putIfAbsent(new FluidKey(stack.getFluid(), stack.getComponentsPatch()),
								stack.copyWithAmount(1));
					}
				}
			}

			for (FluidStack type : types.values()) {
				List<Buffer> nodes = new ArrayList<>();
				for (IFluidHandler handler : all.fluids())
					nodes.add(fluidBuffer(handler, type));
				fluidMoved += equalize(nodes, limits.fluids() - fluidMoved, changed,
						(from, to, amount) -> ResourceRouting.moveFluids(from.pool, to.pool,
								candidate -> FluidStack.isSameFluidSameComponents(type, candidate), amount));
				if (fluidMoved >= limits.fluids())
					break;
			}
		}

		if (limits.energy() > 0) {
			List<Buffer> nodes = new ArrayList<>();
			for (IEnergyStorage handler : all.energy()) {
				// Each energy storage becomes its own one-handler pool; donating and receiving
				// need both the capability flag and a successful one-unit simulation, so an empty
				// storage cannot donate and a full one cannot receive.
				nodes.add(new Buffer(new Pool(List.of(), List.of(), List.of(handler)),
						handler.getEnergyStored(), handler.getMaxEnergyStored(),
						handler.canExtract() && handler.extractEnergy(1, true) > 0,
						handler.canReceive() && handler.receiveEnergy(1, true) > 0));
			}
			energyMoved = equalize(nodes, limits.energy(), changed,
					(from, to, amount) -> ResourceRouting.moveEnergy(from.pool, to.pool, amount));
		}

		return new Result(itemMoved, fluidMoved, energyMoved, ResourceRouting.combine(changed));
	}

	/**
	 * Measures one handler for one item kind: amount sums matching stacks, capacity sums the room
	 * in slots that hold or accept the kind, and donate and receive come from one-item simulated
	 * extraction and insertion.
	 */
	private static Buffer itemBuffer(IItemHandler handler, ItemStack type) {
		long amount = 0;
		long capacity = 0;
		boolean donate = false;
		boolean receive = false;
		for (int slot = 0; slot < handler.getSlots(); slot++) {
			ItemStack stack = handler.getStackInSlot(slot);
			boolean matches = ItemStack.isSameItemSameComponents(stack, type);
			// A slot holding a different item can neither give nor take this kind, so it adds
			// nothing.
			if (!stack.isEmpty() && !matches)
				continue;
			if (matches) {
				amount += stack.getCount();
				ItemStack extracted = handler.extractItem(slot, 1, true);
				donate |= !extracted.isEmpty() && ItemStack.isSameItemSameComponents(extracted, type);
			}
			// Capacity counts every slot that could hold the type, not only the slots
			// currently containing it.
			if (matches || handler.isItemValid(slot, type)) {
				// A slot's room is the smaller of the item's stack size and the slot limit, so a
				// 16-stack item in a 64-limit slot adds 16.
				capacity += Math.min(type.getMaxStackSize(), handler.getSlotLimit(slot));
				receive |= handler.insertItem(slot, type, true).isEmpty();
			}
		}
		return new Buffer(new Pool(List.of(handler), List.of(), List.of()), amount, capacity, donate,
				receive);
	}

	/**
	 * Fluid counterpart of itemBuffer, except that donate and receive are probed once for the
	 * whole handler with the one-unit type stack rather than per tank.
	 */
	private static Buffer fluidBuffer(IFluidHandler handler, FluidStack type) {
		long amount = 0;
		long capacity = 0;
		for (int tank = 0; tank < handler.getTanks(); tank++) {
			FluidStack stack = handler.getFluidInTank(tank);
			boolean matches = FluidStack.isSameFluidSameComponents(stack, type);
			if (!stack.isEmpty() && !matches)
				continue;
			if (matches)
				amount += stack.getAmount();
			// Empty tanks count toward capacity only if they accept the type.
			if (matches || handler.isFluidValid(tank, type))
				capacity += handler.getTankCapacity(tank);
		}
		// With none of the kind present the drain simulation is skipped and the handler cannot
		// donate.
		FluidStack extracted = amount == 0 ? FluidStack.EMPTY
				: handler.drain(type, IFluidHandler.FluidAction.SIMULATE);
		boolean donate = !extracted.isEmpty()
				&& FluidStack.isSameFluidSameComponents(extracted, type);
		return new Buffer(new Pool(List.of(), List.of(handler), List.of()), amount, capacity, donate,
				handler.fill(type, IFluidHandler.FluidAction.SIMULATE) > 0);
	}

	/** Water-filling generalized to external buffers with unequal capacities. */
	private static int equalize(List<Buffer> nodes, int budget, List<Pool> changed, Mover mover) {
		// Buffer raises capacity to at least amount, so only handlers that neither hold nor accept
		// the kind reach zero and are dropped; fewer than two left leaves nothing to balance
		// against.
		nodes.removeIf(candidate -> candidate.capacity <= 0);
		if (budget <= 0 || nodes.size() < 2)
			return 0;

		long total = 0;
		long capacity = 0;
		for (Buffer node : nodes) {
			total += node.amount;
			capacity += node.capacity;
		}
		// Each buffer's target is its proportional share of the total, rounded down; the
		// leftover units go to the buffers with the largest remainders.
		long assigned = 0;
		for (Buffer node : nodes) {
			// Because every capacity is at least its amount, each share fits its buffer. Example:
			// 10 units over capacities 16, 32 and 16 give shares 2.5, 5 and 2.5, targets 2, 5 and
			// 2, and one leftover unit.
			double share = (double) total / capacity * node.capacity;
			node.target = Math.min(node.capacity, (long) Math.floor(share));
			node.remainder = share - node.target;
			assigned += node.target;
		}
		// Largest fractional part first; ties go to buffers already above target, so a leftover
		// unit lets a donor keep it instead of causing a move. In the example one 2.5 buffer ends
		// with target 3.
		nodes.sort(Comparator.comparingDouble((Buffer candidate) -> candidate.remainder).reversed()
				.thenComparingInt(candidate -> candidate.amount > candidate.target ? 0 : 1));
		long remaining = total - assigned;
		for (Buffer node : nodes) {
			if (remaining <= 0)
				break;
			if (node.target < node.capacity) {
				node.target++;
				remaining--;
			}
		}

		// Fullest donors and emptiest receivers are served first; buffers that cannot donate or
		// receive simply keep their surplus or deficit.
		List<Buffer> donors = nodes.stream()
				.filter(candidate -> candidate.donate && candidate.amount > candidate.target)
				.sorted(Comparator.comparingDouble(Buffer::level).reversed()).toList();
		List<Buffer> receivers = nodes.stream()
				.filter(candidate -> candidate.receive && candidate.amount < candidate.target)
				.sorted(Comparator.comparingDouble(Buffer::level)).toList();

		int moved = 0;
		int donor = 0;
		int receiver = 0;
		// Each step requests the smallest of remaining budget, donor surplus and receiver deficit,
		// so every pass reaches the budget, exhausts one side, or delivers short, and one pointer
		// always advances.
		while (donor < donors.size() && receiver < receivers.size() && moved < budget) {
			Buffer from = donors.get(donor);
			Buffer to = receivers.get(receiver);
			int requested = (int) Math.min(budget - moved,
					Math.min(from.amount - from.target, to.target - to.amount));
			int delivered = mover.move(from, to, requested);
			if (delivered > 0) {
				from.amount -= delivered;
				to.amount += delivered;
				moved += delivered;
				changed.add(from.pool);
				changed.add(to.pool);
			}
			if (from.amount <= from.target)
				donor++;
			// A short delivery is taken to mean the receiver is full for this kind, so the same
			// donor moves on to the next receiver.
			if (to.amount >= to.target || delivered < requested)
				receiver++;
		}
		return moved;
	}

	/**
	 * Per-handler state for one equalize call; amount tracks successful moves, while target and
	 * remainder come from the proportional split.
	 */
	private final static class Buffer {
		private final Pool pool;
		private long amount;
		private final long capacity;
		private final boolean donate;
		private final boolean receive;
		private long target;
		private double remainder;

		private Buffer(Pool pool, long amount, long capacity, boolean donate, boolean receive) {
			this.pool = pool;
			this.amount = Math.max(0, amount);
			this.capacity = Math.max(this.amount, capacity);
			this.donate = donate;
			this.receive = receive;
		}

		/**
		 * Fill fraction used to order donors and receivers; capacity is positive here because
		 * zero-capacity buffers were removed first.
		 */
		private double level() {
			return (double) this.amount / this.capacity;
		}
	}

	private interface Mover {
		int move(Buffer from, Buffer to, int amount);
	}

	/**
	 * Equality on item and patch lets the kind map merge stacks that differ only in count.
	 */
	private record ItemKey(Item item, DataComponentPatch components) {
	}

	private record FluidKey(Fluid fluid, DataComponentPatch components) {
	}
}
