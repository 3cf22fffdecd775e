/*
 * Shows a list of SharedCapacityFluidTank members as one Create SmartFluidTank. Reads merge the
 * members' contents into one entry per distinct fluid, cached until the member list or a member's
 * revision changes. Capacity and amount are sums over the members. Fills and drains go through
 * ResourceRouting with a pool that holds only the members, and a fill is first cut to the free
 * space.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class CombinedFluidTank extends SmartFluidTank implements SharedFluidCapacity {

    @Override
    public long sharedCapacity() {
        return getCapacity();
    }

    private final Supplier<List<SharedCapacityFluidTank>> members;

    public CombinedFluidTank(Supplier<List<SharedCapacityFluidTank>> members) {
        // The superclass tank gets zero capacity and a listener that does nothing; every amount
        // comes from the members instead.
        super(0, stack -> {
        });
        this.members = members;
    }

    private ResourceRouting.Pool pool() {
        // Builds a new pool on each call from a copy of the current members; the other two lists
        // are empty.
        return new ResourceRouting.Pool(List.of(), List.copyOf(members.get()), List.of());
    }

    /**
     * State for contents(): the members, each member's revision and the merged stacks from the
     * last rebuild.
     */
    private List<SharedCapacityFluidTank> cachedMembers = List.of();
    private long[] revisions = {};
    private List<FluidStack> cachedContents = List.of();

    private List<FluidStack> contents() {
        List<SharedCapacityFluidTank> current = members.get();
        // Rebuilds when the member count, any member's identity or any member's revision differs
        // from the cached ones.
        boolean inputChanged = current.size() != cachedMembers.size();
        for (int index = 0; !inputChanged && index < current.size(); index++) {
            inputChanged = current.get(index) != cachedMembers.get(index)
                    || current.get(index).revision() != revisions[index];
        }
        if (!inputChanged) {
            return cachedContents;
        }
        List<FluidStack> result = new ArrayList<>();
        revisions = new long[current.size()];
        for (int offset = 0; offset < current.size(); offset++) {
            SharedCapacityFluidTank tank = current.get(offset);
            revisions[offset] = tank.revision();
            for (int index = 0; index < tank.getTanks(); index++) {
                FluidStack contents = tank.getFluidInTank(index);
                if (contents.isEmpty()) {
                    continue;
                }
                FluidStack match = null;
                for (FluidStack existing : result) {
                    // Merges stacks with the same fluid and components: 500 water in one member
                    // and 300 in another become one 800 water entry, capped at Integer.MAX_VALUE.
                    if (FluidStack.isSameFluidSameComponents(existing, contents)) {
                        match = existing;
                        break;
                    }
                }
                if (match == null) {
                    result.add(contents.copy());
                } else {
                    match.setAmount(
                            (int) Math.min((long) Integer.MAX_VALUE, (long) match.getAmount() + contents.getAmount()));
                }
            }
        }
        // Copied so later changes to the supplier's list can't alter the comparison on the next
        // call.
        cachedMembers = List.copyOf(current);
        cachedContents = List.copyOf(result);
        return cachedContents;
    }

    @Override
    public int getTanks() {
        // At least one tank is reported even when every member is empty.
        return Math.max(1, contents().size());
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        List<FluidStack> result = contents();
        // An index out of range gives EMPTY instead of failing.
        return tank >= 0 && tank < result.size() ? result.get(tank) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        // A tank's capacity is its amount plus the shared free space, capped at the total: a total
        // of 4000 holding 1000 water and 500 lava gives water 3500.
        return (int) Math.min(getCapacity(), (long) getFluidInTank(tank).getAmount() + getSpace());
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return !stack.isEmpty();
    }

    public boolean isFluidValid(FluidStack stack) {
        return !stack.isEmpty();
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Cutting the amount to getSpace keeps a fill within the summed free space;
        // ResourceRouting picks which members take it.
        return resource.isEmpty() ? 0 : ResourceRouting.insertFluid(pool(),
                resource.copyWithAmount(Math.min(resource.getAmount(), getSpace())), action.simulate());
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return FluidStack.EMPTY;
        }
        return ResourceRouting.extractFluid(pool(),
                candidate -> FluidStack.isSameFluidSameComponents(resource, candidate),
                resource.getAmount(), action.simulate());
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return ResourceRouting.extractFluid(pool(), candidate -> true, maxDrain, action.simulate());
    }

    @Override
    public FluidStack getFluid() {
        return getFluidInTank(0);
    }

    @Override
    public int getCapacity() {
        return total(true);
    }

    @Override
    public int getFluidAmount() {
        return total(false);
    }

    @Override
    public boolean isEmpty() {
        return getFluidAmount() == 0;
    }

    @Override
    public int getSpace() {
        return Math.max(0, getCapacity() - getFluidAmount());
    }

    @Override
    public FluidTank setCapacity(int capacity) {
        // Capacity comes from the members, so this leaves everything unchanged.
        return this;
    }

    @Override
    public void setFluid(FluidStack stack) {
        // Empties every member, then fills in the stack, which may land only in part if the
        // members lack room.
        for (SharedCapacityFluidTank tank : members.get()) {
            tank.setFluid(FluidStack.EMPTY);
        }
        if (!stack.isEmpty()) {
            fill(stack, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    private int total(boolean capacity) {
        long result = 0L;
        for (SharedCapacityFluidTank tank : members.get()) {
            result += capacity ? tank.getCapacity() : tank.getFluidAmount();
        }
        // The sum is capped at Integer.MAX_VALUE.
        return (int) Math.min((long) Integer.MAX_VALUE, result);
    }
}
