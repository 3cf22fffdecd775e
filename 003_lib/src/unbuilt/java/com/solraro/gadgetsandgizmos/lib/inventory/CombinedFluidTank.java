/*
 * Presents a supplied list of SharedCapacityFluidTank members as one SmartFluidTank whose rows are
 * the distinct fluids summed across members. The row list is cached and rebuilt only when the
 * member list or a member's revision changes. Capacity and amount totals are recomputed on every
 * call. Fills and drains go to ResourceRouting over a pool built from the current members, and
 * fills are first cut to the combined free space.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Aggregate fluid handle over shared-capacity member tanks. Each exposed tank row holds one fluid, summed across
 * all members.
 */
public final class CombinedFluidTank extends SmartFluidTank {
    private final Supplier<List<SharedCapacityFluidTank>> members;

    public CombinedFluidTank(Supplier<List<SharedCapacityFluidTank>> members) {
        // The base capacity of 0 and the no-op callback are never used for contents: capacity
        // comes from the members, and setCapacity ignores its argument.
        super(0, stack -> {});
        this.members = members;
    }

    private ResourceRouting.Pool pool() {
        // A fresh pool is built per call from a copy of the current members, placed in the middle
        // list; the other two lists are empty.
        return new ResourceRouting.Pool(List.of(), List.copyOf(this.members.get()), List.of());
    }

    private List<SharedCapacityFluidTank> cachedMembers = List.of();
    private long[] revisions = new long[0];
    private List<FluidStack> cachedContents = List.of();

    /**
     * Rebuilds the per-fluid rows only when a member is replaced or reports a new
     * {@link SharedCapacityFluidTank#revision()}; otherwise the cached rows are returned.
     */
    private List<FluidStack> contents() {
        List<SharedCapacityFluidTank> tanks = this.members.get();
        boolean changed = tanks.size() != this.cachedMembers.size();
        // Short-circuits on a size mismatch, so revisions is only indexed once its length matches.
        // Members are compared by identity, not equality.
        for (int idx = 0; !changed && idx < tanks.size(); idx++) changed =
                tanks.get(idx) != this.cachedMembers.get(idx) || tanks.get(idx).revision() != this.revisions[idx];
        if (!changed) return this.cachedContents;
        List<FluidStack> rows = new ArrayList<>();
        this.revisions = new long[tanks.size()];
        for (int tankIndex = 0; tankIndex < tanks.size(); tankIndex++) {
            SharedCapacityFluidTank tank = tanks.get(tankIndex);
            this.revisions[tankIndex] = tank.revision();
            for (int slot = 0; slot < tank.getTanks(); slot++) {
                FluidStack stack = tank.getFluidInTank(slot);
                if (stack.isEmpty()) continue;
                // Rows are merged by fluid and components with a linear scan, and each merged
                // amount is capped at Integer.MAX_VALUE.
                FluidStack existing = rows.stream()
                        .filter(row -> FluidStack.isSameFluidSameComponents(row, stack))
                        .findFirst().orElse(null);
                // A copy is stored so that a later setAmount on a merged row changes only the row,
                // not the member's stack.
                if (existing == null) rows.add(stack.copy());
                else existing.setAmount((int) Math.min(Integer.MAX_VALUE,
                        existing.getAmount() + (long) stack.getAmount()));
            }
        }
        this.cachedMembers = List.copyOf(tanks);
        this.cachedContents = List.copyOf(rows);
        return this.cachedContents;
    }

    @Override
    public int getTanks() {
        // At least one row is always reported, so an empty tank still exposes index 0, which
        // returns EMPTY.
        return Math.max(1, contents().size());
    }

    @Override
    public FluidStack getFluidInTank(int index) {
        List<FluidStack> rows = contents();
        return index >= 0 && index < rows.size() ? rows.get(index) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int index) {
        // A row's capacity is its own amount plus the shared free space. Example: capacity 1000
        // holding water 300 and lava 200 leaves 500 free, so the water row reports 800 and the
        // lava row 700.
        return (int) Math.min(getCapacity(), getFluidInTank(index).getAmount() + (long) getSpace());
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return !stack.isEmpty();
    }

    public boolean isFluidValid(FluidStack stack) {
        return !stack.isEmpty();
    }

    @Override
    public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
        // The request is cut to the free space before routing. Example: 600 offered into 500 free
        // routes 500.
        return stack.isEmpty() ? 0 : ResourceRouting.insertFluid(
                pool(), stack.copyWithAmount(Math.min(stack.getAmount(), getSpace())), action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack stack, IFluidHandler.FluidAction action) {
        if (stack.isEmpty()) return FluidStack.EMPTY;
        return ResourceRouting.extractFluid(pool(), available -> FluidStack.isSameFluidSameComponents(stack, available),
                stack.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
        // Draining by amount matches any fluid, so which fluid comes out is left to
        // ResourceRouting.
        return ResourceRouting.extractFluid(pool(), stack -> true, amount, action.simulate());
    }

    @Override public FluidStack getFluid() { return getFluidInTank(0); }
    @Override public int getCapacity() { return total(true); }
    @Override public int getFluidAmount() { return total(false); }
    public boolean isEmpty() { return getFluidAmount() == 0; }
    @Override public int getSpace() { return Math.max(0, getCapacity() - getFluidAmount()); }
    @Override public FluidTank setCapacity(int capacity) { return this; }

    /** Empties every member, then fills the given stack back in through the normal routing. */
    public void setFluid(FluidStack stack) {
        // Every member is cleared before the refill. A stack larger than the total capacity is cut
        // down by the space cap in fill.
        for (SharedCapacityFluidTank member : this.members.get()) member.setFluid(FluidStack.EMPTY);
        if (!stack.isEmpty()) fill(stack, IFluidHandler.FluidAction.EXECUTE);
    }

    private int total(boolean capacity) {
        long res = 0;
        for (SharedCapacityFluidTank member : this.members.get())
            res += capacity ? member.getCapacity() : member.getFluidAmount();
        // The sum is kept in a long and capped, so large member totals report Integer.MAX_VALUE
        // instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, res);
    }
}
