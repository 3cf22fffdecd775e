/*
 * Static helpers that gather a block entity's item, fluid and energy handlers into a Pool and move
 * resources between pools. access and consumerAccess build a Pool from a block entity, combine
 * merges several, and the insert, extract, move and canMove methods walk each pool's handler lists
 * in order. Every Pool list passes through distinct, so handlers are unique by identity and lists
 * are immutable. The move methods simulate first, then execute only what the target accepted, and
 * return any shortfall to the source.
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

public final class ResourceRouting {
    private ResourceRouting() {}

    public enum Comparison {
        GREATER,
        LESS,
        EQUAL
    }

    /**
     * Returns how much stock must change to satisfy the comparison against threshold. A positive
     * result means more is needed, a negative one means there is excess, and zero means the
     * comparison already holds. Negative inputs count as zero. Example for GREATER with threshold
     * 10: stock 5 gives 11 - 5 = 6, and stock 12 gives 0.
     */
    public static long demand(final Comparison comparison, long stock, long threshold) {
        stock = Math.max(0L, stock);
        threshold = Math.max(0L, threshold);

        return switch (comparison) {
            // A threshold of Long.MAX_VALUE is used as is, because threshold + 1 would overflow to
            // a negative value.
            case GREATER -> stock > threshold ? 0L : (threshold == Long.MAX_VALUE ? threshold : threshold + 1L) - stock;
            // LESS with threshold 10 and stock 12 gives 9 - 12 = -3. With threshold 0 the target
            // is clamped to 0, so stock 4 gives -4.
            case LESS -> stock < threshold ? 0L : Math.max(0L, threshold - 1L) - stock;
            // EQUAL is never clamped to zero: threshold 10 and stock 13 gives -3.
            case EQUAL -> threshold - stock;
        };
    }

    /**
     * The set of handlers one routing step can use. List order is the order in which the insert,
     * extract and move methods try them.
     */
    public record Pool(List<IItemHandler> items, List<IFluidHandler> fluids, List<IEnergyStorage> energy) {
        public static final Pool EMPTY = new Pool(List.of(), List.of(), List.of());

        /**
         * Every construction, including the merged lists from combine, drops nulls and identity
         * duplicates and stores immutable lists.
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
     * A single pool is returned as is. With more than one, all lists are concatenated and the Pool
     * constructor removes handlers shared by several pools. A null element fails with
     * NullPointerException in both paths.
     */
    public static Pool combine(final List<Pool> pools) {
        if (pools.isEmpty()) {
            return Pool.EMPTY;
        }

        if (pools.size() == 1) {
            return java.util.Objects.requireNonNull(pools.getFirst());
        }

        final List<IItemHandler> items = new ArrayList<>();
        final List<IFluidHandler> fluids = new ArrayList<>();
        final List<IEnergyStorage> energy = new ArrayList<>();

        for (final Pool pool : pools) {
            items.addAll(pool.items());
            fluids.addAll(pool.fluids());
            energy.addAll(pool.energy());
        }

        return new Pool(items, fluids, energy);
    }

    public static Pool access(final BlockEntity be, final Direction face) {
        // Removed, level-less or unloaded block entities yield an empty pool, so their
        // capabilities are never queried.
        if (be == null || be.isRemoved() || be.getLevel() == null || !be.getLevel().isLoaded(be.getBlockPos())) {
            return Pool.EMPTY;
        }

        // A block entity found by LocalResourceStorages supplies its own pool and skips the
        // capability lookup.
        final LocalResourceStorage storage = LocalResourceStorages.find(be);

        if (storage != null) {
            return storage.localResources();
        }

        return new Pool(
            capabilities(be, face, Capabilities.ItemHandler.BLOCK),
            capabilities(be, face, Capabilities.FluidHandler.BLOCK),
            capabilities(be, face, Capabilities.EnergyStorage.BLOCK)
        );
    }

    public static Pool consumerAccess(final BlockEntity be, Direction face) {
        // A null face on a furnace block entity becomes NORTH. The furnace is then queried through
        // a concrete side instead of the side-less lookup and the six-side scan in capabilities.
        if (face == null && be instanceof AbstractFurnaceBlockEntity) {
            face = Direction.NORTH;
        }

        return access(be, face);
    }

    /**
     * Looks up one capability on the given face. All six sides are probed only when face is null
     * and the side-less lookup finds nothing. The results are deduplicated by identity, so a
     * handler exposed on several sides appears once.
     */
    private static <T> List<T> capabilities(final BlockEntity be, final Direction face, final BlockCapability<T, Direction> capability) {
        final T direct = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, face);

        if (direct != null) {
            return List.of(direct);
        }

        // A specific face with no handler gives an empty list; there is no fallback to other
        // sides.
        if (face != null) {
            return List.of();
        }

        final List<T> res = new ArrayList<>();

        for (final Direction side : Direction.values()) {
            final T handler = be.getLevel().getCapability(capability, be.getBlockPos(), be.getBlockState(), be, side);

            if (handler != null) {
                res.add(handler);
            }
        }

        return distinct(res);
    }

    /**
     * Keeps the first occurrence of each non-null handler, compared by identity rather than
     * equals, and always returns an immutable list. For example, [a, null, a, b] becomes [a, b].
     */
    public static <T> List<T> distinct(final List<T> handlers) {
        if (handlers.isEmpty()) {
            return List.of();
        }

        if (handlers.size() == 1) {
            final T handler = handlers.getFirst();

            return handler == null ? List.of() : List.of(handler);
        }

        // An identity set means two handlers that are equal but are not the same object both stay
        // in the list.
        final Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<T> res = new ArrayList<>();

        for (final T handler : handlers) {
            if (handler != null && seen.add(handler)) {
                res.add(handler);
            }
        }

        return List.copyOf(res);
    }

    /**
     * Offers a copy of the stack to each item handler in order, feeding each one what the previous
     * handler left, and returns what none of them took. The caller's stack is never modified.
     */
    public static ItemStack insertItem(final Pool target, final ItemStack offered, final boolean simulate) {
        ItemStack remaining = offered.copy();

        for (final IItemHandler handler : target.items()) {
            remaining = ItemHandlerHelper.insertItemStacked(handler, remaining, simulate);

            if (remaining.isEmpty()) {
                break;
            }
        }

        return remaining;
    }

    /**
     * Collects up to limit items of one kind from slots in order across all handlers and returns
     * them as a single stack. The first slot that passes filter fixes the item and components, and
     * later slots must match them. Once set, the total is also capped at that item's max stack
     * size. With limit 100 and a 64-stack item, the first slot yields up to 64, after which
     * remaining is 0.
     */
    public static ItemStack extractItem(final Pool source, final Predicate<ItemStack> filter, final int limit, final boolean simulate) {
        ItemStack res = ItemStack.EMPTY;

        for (final IItemHandler handler : source.items()) {
            for (int slot = 0; slot < handler.getSlots() && res.getCount() < limit; slot++) {
                final int remaining = (res.isEmpty() ? limit : Math.min(limit, res.getMaxStackSize())) - res.getCount();

                if (remaining <= 0) {
                    break;
                }

                // A simulated extract shows which item the slot holds before filtering, without
                // changing the handler.
                final ItemStack available = handler.extractItem(slot, remaining, true);

                if (available.isEmpty() || !filter.test(available)) {
                    continue;
                }

                if (!res.isEmpty() && !ItemStack.isSameItemSameComponents(res, available)) {
                    continue;
                }

                // Requests the amount again, capped at max stack size; with simulate false this is
                // the real extraction.
                final ItemStack extracted = handler.extractItem(slot, Math.min(remaining, available.getMaxStackSize()), simulate);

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
     * Reports whether any single item, fluid or energy move from source to target is possible.
     * Only simulated calls are used, so nothing changes. Target handlers that also appear in
     * source are skipped, so a pool never counts as moving into itself. Returns true on the first
     * acceptance.
     */
    public static boolean canMove(final Pool source, final Pool target, final Predicate<ItemStack> items, final Predicate<FluidStack> fluids) {
        for (final IItemHandler output : source.items()) {
            for (int idx = 0; idx < output.getSlots(); idx++) {
                // Probes at most 64 items from each slot. Any partial insert into any target slot
                // counts as movable.
                final ItemStack offer = output.extractItem(idx, 64, true);

                if (offer.isEmpty() || !items.test(offer)) {
                    continue;
                }

                for (final IItemHandler input : target.items()) {
                    if (source.items().contains(input)) {
                        continue;
                    }

                    for (int slot = 0; slot < input.getSlots(); slot++) {
                        if (input.insertItem(slot, offer, true).getCount() < offer.getCount()) {
                            return true;
                        }
                    }
                }
            }
        }

        for (final IFluidHandler output : source.fluids()) {
            for (int idx = 0; idx < output.getTanks(); idx++) {
                final FluidStack available = output.getFluidInTank(idx);

                if (available.isEmpty() || !fluids.test(available)) {
                    continue;
                }

                // Draining the reported stack in simulation gives what can actually leave the
                // tank, which may be less than the tank holds.
                final FluidStack offer = output.drain(available, IFluidHandler.FluidAction.SIMULATE);

                if (offer.isEmpty()) {
                    continue;
                }

                for (final IFluidHandler input : target.fluids()) {
                    if (!source.fluids().contains(input) && input.fill(offer, IFluidHandler.FluidAction.SIMULATE) > 0) {
                        return true;
                    }
                }
            }
        }

        for (final IEnergyStorage output : source.energy()) {
            // Integer.MAX_VALUE asks for everything the storage will give.
            final int offer = output.extractEnergy(Integer.MAX_VALUE, true);

            if (offer <= 0) {
                continue;
            }

            for (final IEnergyStorage input : target.energy()) {
                if (!source.energy().contains(input) && input.receiveEnergy(offer, true) > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs ItemTransfers.move for every source and target pair, giving each call the budget still
     * left, and stops once limit is reached. Targets that are also source handlers are skipped.
     */
    public static int moveItems(final Pool source, final Pool target, final Predicate<ItemStack> filter, final int limit) {
        int moved = 0;

        for (final IItemHandler output : source.items()) {
            for (final IItemHandler input : target.items()) {
                if (source.items().contains(input)) {
                    continue;
                }

                moved += ItemTransfers.move(output, input, filter, limit - moved);

                if (moved >= limit) {
                    return moved;
                }
            }
        }

        return moved;
    }

    /**
     * Offers the fluid to each handler in order, each one getting the amount not yet accepted.
     * Returns the total accepted rather than a remainder, and leaves the offered stack unchanged.
     */
    public static int insertFluid(final Pool target, final FluidStack offered, final boolean simulate) {
        if (offered.isEmpty()) {
            return 0;
        }

        int accepted = 0;

        for (final IFluidHandler handler : target.fluids()) {
            final FluidStack remaining = offered.copyWithAmount(offered.getAmount() - accepted);

            accepted += handler.fill(remaining, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);

            if (accepted >= offered.getAmount()) {
                break;
            }
        }

        return accepted;
    }

    /**
     * Drains up to limit of one fluid, fixed by the first tank that passes filter. Each handler
     * gives from at most one tank: the inner loop ends after the first non-empty drain, and the
     * next handler accepts only the same fluid and components.
     */
    public static FluidStack extractFluid(final Pool source, final Predicate<FluidStack> filter, final int limit, final boolean simulate) {
        FluidStack res = FluidStack.EMPTY;

        for (final IFluidHandler handler : source.fluids()) {
            for (int tank = 0; tank < handler.getTanks() && res.getAmount() < limit; tank++) {
                final FluidStack available = handler.getFluidInTank(tank);

                if (available.isEmpty() || !filter.test(available)) {
                    continue;
                }

                if (!res.isEmpty() && !FluidStack.isSameFluidSameComponents(res, available)) {
                    continue;
                }

                // Asks for the matching fluid in the amount still needed, and the handler caps it
                // at what it holds.
                final FluidStack drained = handler.drain(available.copyWithAmount(limit - res.getAmount()), simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);

                if (res.isEmpty()) {
                    res = drained.copy();
                } else {
                    res.grow(drained.getAmount());
                }

                if (!drained.isEmpty()) {
                    break;
                }
            }
        }

        return res;
    }

    public static int moveFluids(final Pool source, Pool target, final Predicate<FluidStack> filter, final int limit) {
        // Targets are narrowed to fluid handlers not present in source, so fluid is never drained
        // and refilled into the same handler.
        target = new Pool(List.of(), target.fluids().stream().filter(input -> !source.fluids().contains(input)).toList(), List.of());

        int moved = 0;

        for (final IFluidHandler output : source.fluids()) {
            if (target.fluids().contains(output)) {
                continue;
            }

            for (int tank = 0; tank < output.getTanks() && moved < limit; tank++) {
                final FluidStack available = output.getFluidInTank(tank);

                if (available.isEmpty() || !filter.test(available)) {
                    continue;
                }

                // This is a two-phase move. The drain and the insert are simulated to learn how
                // much fits, then exactly that amount is drained and inserted for real. Example:
                // limit 1000, a tank holding 800 and targets with room for 500 give offer 800,
                // accepted 500, drained 500 and moved 500.
                final FluidStack offer = output.drain(available.copyWithAmount(limit - moved), IFluidHandler.FluidAction.SIMULATE);
                final int accepted = insertFluid(target, offer, true);

                if (accepted == 0) {
                    continue;
                }

                final FluidStack drained = output.drain(offer.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
                final int delivered = insertFluid(target, drained, false);

                moved += delivered;

                // If the targets took less in the real insert than in simulation, the leftover is
                // filled back into the source tank.
                if (delivered < drained.getAmount()) {
                    output.fill(drained.copyWithAmount(drained.getAmount() - delivered), IFluidHandler.FluidAction.EXECUTE);
                }
            }
        }

        return moved;
    }

    /**
     * Each handler is asked for the amount still missing. max(0, …) keeps the request non-negative
     * if a handler reports more than it was asked for. Returns the total received.
     */
    public static int insertEnergy(final Pool target, final int amount, final boolean simulate) {
        int moved = 0;

        for (final IEnergyStorage handler : target.energy()) {
            moved += handler.receiveEnergy(Math.max(0, amount - moved), simulate);

            if (moved >= amount) {
                break;
            }
        }

        return moved;
    }

    /**
     * Works like insertEnergy but extracts, returning the total actually taken across handlers in
     * order.
     */
    public static int extractEnergy(final Pool source, final int amount, final boolean simulate) {
        int moved = 0;

        for (final IEnergyStorage handler : source.energy()) {
            moved += handler.extractEnergy(Math.max(0, amount - moved), simulate);

            if (moved >= amount) {
                break;
            }
        }

        return moved;
    }

    public static int moveEnergy(final Pool source, Pool target, final int limit) {
        // As in moveFluids, targets exclude any storage that is also in source.
        target = new Pool(List.of(), List.of(), target.energy().stream().filter(input -> !source.energy().contains(input)).toList());

        int moved = 0;

        for (final IEnergyStorage output : source.energy()) {
            if (target.energy().contains(output)) {
                continue;
            }

            // A simulated extract and insert size the transfer. The real extract is then limited
            // to what the targets accepted, and any undelivered energy is returned to the source.
            final int offer = output.extractEnergy(Math.max(0, limit - moved), true);
            final int accepted = insertEnergy(target, offer, true);
            final int extracted = output.extractEnergy(accepted, false);
            final int delivered = insertEnergy(target, extracted, false);

            moved += delivered;

            if (delivered < extracted) {
                output.receiveEnergy(extracted - delivered, false);
            }

            if (moved >= limit) {
                break;
            }
        }

        return moved;
    }
}
