/*
 * Fluid tank that holds a list of different fluids which all share one capacity. Each fluid is
 * matched by fluid and components. fill and drain change the list and then call onContentsChanged,
 * which bumps a revision counter, followed by the onTransfer hook. Saving always writes the list
 * form. Loading reads that list, merges duplicate rows and also accepts a single stored fluid.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class SharedCapacityFluidTank extends SmartFluidTank {
    private static final int MAX_FLUIDS = 128;

    private final List<FluidStack> contents = new ArrayList<>();
    /**
     * Counts content changes, including loads from NBT, so callers can compare it with an earlier
     * value to detect changes.
     */
    private long revision;

    public SharedCapacityFluidTank(int capacity, Consumer<FluidStack> changed) {
        super(capacity, changed);
    }

    public long revision() {
        return revision;
    }

    @Override
    protected void onContentsChanged() {
        // The revision is bumped before the parent handler runs, so anything that handler triggers
        // already sees the new value.
        revision++;
        super.onContentsChanged();
    }

    /**
     * Hook called after each executed fill or drain with the amounts moved; it does nothing here.
     */
    protected void onTransfer(int input, int output) {}

    /**
     * Reports at least one tank, so an empty store still exposes a slot.
     */
    @Override public int getTanks() { return Math.max(1, contents.size()); }
    @Override public FluidStack getFluidInTank(int tank) {
        return tank >= 0 && tank < contents.size() ? contents.get(tank) : FluidStack.EMPTY;
    }
    @Override public int getTankCapacity(int tank) {
        // Returns the fluid's own amount plus the shared free space. With capacity 1000, water 300
        // and lava 200, the space is 500, so tank 0 reports 800.
        return Math.min(getCapacity(), getFluidInTank(tank).getAmount() + getSpace());
    }
    @Override public boolean isFluidValid(int tank, FluidStack stack) { return !stack.isEmpty(); }
    @Override public boolean isFluidValid(FluidStack stack) { return !stack.isEmpty(); }
    @Override public FluidStack getFluid() { return getFluidInTank(0); }
    @Override public int getFluidAmount() {
        long amount = 0;
        for (FluidStack stack : contents) amount += stack.getAmount();
        // The sum is kept in a long and capped, so many large stacks cannot wrap the int total.
        return (int) Math.min(Integer.MAX_VALUE, amount);
    }
    public boolean isEmpty() { return contents.isEmpty(); }
    @Override public int getSpace() { return Math.max(0, getCapacity() - getFluidAmount()); }

    @Override
    public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
        if (stack.isEmpty()) return 0;

        int index = index(stack);
        // A fluid not yet stored is refused once 128 distinct fluids are held; fluids already
        // stored can still grow.
        if (index < 0 && contents.size() >= MAX_FLUIDS) return 0;

        int accepted = Math.min(stack.getAmount(), getSpace());
        // A simulated fill returns the amount that would fit and changes neither the contents nor
        // the revision.
        if (accepted > 0 && action.execute()) {
            if (index < 0) contents.add(stack.copyWithAmount(accepted));
            else contents.get(index).grow(accepted);

            onContentsChanged();
            onTransfer(accepted, 0);
        }
        return accepted;
    }

    @Override
    public FluidStack drain(FluidStack stack, IFluidHandler.FluidAction action) {
        if (stack.isEmpty()) return FluidStack.EMPTY;

        int index = index(stack);
        if (index < 0) return FluidStack.EMPTY;

        FluidStack stored = contents.get(index);
        int amount = Math.min(stack.getAmount(), stored.getAmount());
        FluidStack result = stored.copyWithAmount(amount);

        if (amount > 0 && action.execute()) {
            stored.shrink(amount);
            // An emptied entry is removed, so every later fluid moves down one index.
            if (stored.isEmpty()) contents.remove(index);
            onContentsChanged();
            onTransfer(0, amount);
        }
        return result;
    }

    @Override
    public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
        // Drains only the first stored fluid, even when the request is larger than that fluid's
        // amount.
        return amount <= 0 || contents.isEmpty()
                ? FluidStack.EMPTY
                : drain(contents.getFirst().copyWithAmount(amount), action);
    }

    @Override
    public FluidTank setCapacity(int capacity) {
        // A negative capacity becomes 0. Stored fluid is kept, and getSpace clamps to 0 when the
        // stored amount is above the new capacity.
        return super.setCapacity(Math.max(0, capacity));
    }

    public void setFluid(FluidStack stack) {
        contents.clear();
        if (!stack.isEmpty()) contents.add(stack.copy());
        onContentsChanged();
    }

    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // Loading bumps the revision directly rather than through onContentsChanged.
        revision++;
        contents.clear();

        if (tag.contains("Fluids", Tag.TAG_LIST)) {
            ListTag rows = tag.getList("Fluids", Tag.TAG_COMPOUND);
            // Rows after the 128th are ignored, and rows for the same fluid are merged with their
            // sum capped at Integer.MAX_VALUE.
            for (int i = 0; i < rows.size() && i < MAX_FLUIDS; i++) {
                FluidStack stack = FluidStack.parseOptional(registries, rows.getCompound(i));
                if (stack.isEmpty()) continue;
                int existing = index(stack);
                if (existing < 0) contents.add(stack);
                else contents.get(existing).setAmount((int) Math.min(
                        Integer.MAX_VALUE, (long) contents.get(existing).getAmount() + stack.getAmount()));
            }
        } else {
            // When there is no Fluids list, a single stack stored under Fluid is read instead.
            FluidStack legacy = FluidStack.parseOptional(registries, tag.getCompound("Fluid"));
            if (!legacy.isEmpty()) contents.add(legacy);
        }
        return this;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        ListTag rows = new ListTag();
        for (FluidStack stack : contents) rows.add(stack.save(registries));
        // The list form is written even when empty, so the next load takes the list branch.
        tag.put("Fluids", rows);
        return tag;
    }

    public void restore(FluidStack stack) {
        // Adds the stack back without checking space or the fluid limit and without calling
        // onTransfer, so it is not counted as a transfer.
        if (stack.isEmpty()) return;
        int index = index(stack);
        if (index < 0) contents.add(stack.copy());
        else contents.get(index).grow(stack.getAmount());
        onContentsChanged();
    }

    private int index(FluidStack stack) {
        for (int i = 0; i < contents.size(); i++) if (FluidStack.isSameFluidSameComponents(contents.get(i), stack)) return i;
        return -1;
    }
}
