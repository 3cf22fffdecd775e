/*
 * Wraps a backing fluid handler, fetched from the supplier on every call, so that only non-empty
 * tanks whose fluid passes the predicate are visible, renumbered from zero. Tank queries go
 * through the visible list to reach the backing index. Fill goes straight to the backing handler
 * unless insertion filtering rejects the fluid. Both drains check the predicate before releasing
 * anything.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Presents only the allowed fluids of a backing tank.
 */
public final class FilteredFluidHandler implements IFluidHandler {
    private final Supplier<IFluidHandler> storage;
    private final Predicate<FluidStack> allowed;
    private final boolean filterInsertion;

    /**
     * Creates a filtered view that also filters insertion.
     *
     * @param storage backing fluid storage
     * @param allowed allowed fluid predicate
     */
    public FilteredFluidHandler(Supplier<IFluidHandler> storage,
            Predicate<FluidStack> allowed) {
        this(storage, allowed, true);
    }

    /**
     * Creates a filtered view over backing fluid storage.
     *
     * @param storage backing fluid storage
     * @param allowed allowed fluid predicate
     * @param filterInsertion whether input is filtered as well as output
     */
    public FilteredFluidHandler(Supplier<IFluidHandler> storage,
            Predicate<FluidStack> allowed, boolean filterInsertion) {
        this.storage = storage;
        this.allowed = allowed;
        this.filterInsertion = filterInsertion;
    }

    /**
     * Rebuilds the map from view index to backing index on every call. Example: backing tanks
     * holding water, nothing and lava, with only water allowed, give [0], so view tank 0 is
     * backing tank 0 and the other two are hidden.
     */
    private List<Integer> visible() {
        IFluidHandler handler = storage.get();
        List<Integer> res = new ArrayList<>();
        for (int idx = 0; idx < handler.getTanks(); idx++) {
            FluidStack stack = handler.getFluidInTank(idx);
            if (!stack.isEmpty() && allowed.test(stack)) {
                res.add(idx);
            }
        }
        return res;
    }

    @Override
    public int getTanks() {
        // Reports at least one tank even when nothing is visible, so callers still get a tank 0.
        // That tank reads as empty because the visible list is empty.
        return Math.max(1, visible().size());
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        List<Integer> rows = visible();
        return tank < 0 || tank >= rows.size() ? FluidStack.EMPTY
                : storage.get().getFluidInTank(rows.get(tank));
    }

    @Override
    public int getTankCapacity(int tank) {
        IFluidHandler handler = storage.get();
        List<Integer> rows = visible();
        // For a single FluidTank, view tank 0 advertises the visible amount plus the free space,
        // summed as a long and clamped to int. Example: 3000 mB of an allowed fluid in an 8000 mB
        // tank gives 3000 + 5000 = 8000. If the fluid is filtered out, the amount reads as 0 and
        // the result is 5000.
        if (handler instanceof FluidTank shared) {
            int amount = getFluidInTank(tank).getAmount();
            return (int) Math.min(Integer.MAX_VALUE,
                    (long) amount + (tank == 0 ? shared.getSpace() : 0));
        }
        return rows.isEmpty() ? handler.getTankCapacity(0)
                : tank < 0 || tank >= rows.size() ? 0 : handler.getTankCapacity(rows.get(tank));
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        // Validity is always asked of backing tank 0, whatever tank index the caller passes.
        return (!filterInsertion || allowed.test(stack))
                && storage.get().isFluidValid(0, stack);
    }

    @Override
    public int fill(FluidStack stack, FluidAction action) {
        return filterInsertion && !allowed.test(stack) ? 0
                : storage.get().fill(stack, action);
    }

    @Override
    public FluidStack drain(FluidStack stack, FluidAction action) {
        // Extraction stays filtered even when filterInsertion is false.
        return allowed.test(stack) ? storage.get().drain(stack, action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int amount, FluidAction action) {
        return ResourceRouting.extractFluid(new ResourceRouting.Pool(List.of(), List.of(storage.get()), List.of()),
                allowed, amount, action.simulate());
    }
}
