/*
 * Fluid tank that holds up to 128 distinct fluids at once, all drawing on one shared capacity.
 * Each stored fluid is exposed as its own tank index, and fill and drain look fluids up by fluid
 * and components. Every content change bumps a revision counter, so callers can tell when contents
 * differ. Contents are saved as a list under Fluids, and reading also accepts a single Fluid
 * compound.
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

public class SharedCapacityFluidTank extends SmartFluidTank implements SharedFluidCapacity {
    private static final int MAX_FLUIDS = 128;

    @Override
    public long sharedCapacity() {
        return this.getCapacity();
    }
    /**
     * Holds one entry per distinct fluid and components, and never an empty stack. Emptied entries
     * are removed, which shifts the tank indices of later entries.
     */
    private final List<FluidStack> contents = new ArrayList<>();
    /**
     * Incremented on every content change and on every NBT read, so its value changes whenever the
     * contents may have changed.
     */
    private long revision;
    
    public SharedCapacityFluidTank(final int capacity, final Consumer<FluidStack> updateCallback) {
        super(capacity, updateCallback);
    }

    public long revision() {
        return this.revision;
    }

    @Override
    protected void onContentsChanged() {
        this.revision++;
        super.onContentsChanged();
    }

    /**
     * Hook for subclasses, called after each executed fill with (accepted, 0) and after each drain
     * with (0, drained). It does nothing here.
     */
    protected void onTransfer(final int input, final int output) {
    }
    
    @Override
    public int getTanks() {
        // At least one tank is reported, so an empty tank still shows a single empty slot.
        return Math.max(1, this.contents.size());
    }

    @Override
    public FluidStack getFluidInTank(final int tank) {
        return tank >= 0 && tank < this.contents.size() ? this.contents.get(tank) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(final int tank) {
        // A fluid's capacity is its own amount plus the shared free space. With capacity 1000, 300
        // water and 200 lava, 500 is free, so the water tank reports 800.
        return Math.min(this.getCapacity(), this.getFluidInTank(tank).getAmount() + this.getSpace());
    }

    @Override
    public boolean isFluidValid(final int tank, final FluidStack stack) {
        return !stack.isEmpty();
    }

    @Override
    public boolean isFluidValid(final FluidStack stack) {
        return !stack.isEmpty();
    }
    
    @Override
    public FluidStack getFluid() {
        return this.getFluidInTank(0);
    }

    @Override
    public int getFluidAmount() {
        // The sum is taken in a long and clamped, so many large entries cannot overflow int.
        long amount = 0L;

        for (final FluidStack stack : this.contents) {
            amount += stack.getAmount();
        }

        return (int) Math.min(Integer.MAX_VALUE, amount);
    }

    @Override
    public boolean isEmpty() {
        return this.contents.isEmpty();
    }

    @Override
    public int getSpace() {
        return Math.max(0, this.getCapacity() - this.getFluidAmount());
    }

    @Override
    public int fill(final FluidStack stack, final IFluidHandler.FluidAction action) {
        if (stack.isEmpty()) {
            return 0;
        }

        final int idx = this.index(stack);

        // A new fluid is refused once 128 distinct fluids are stored, but existing fluids can
        // still grow.
        if (idx < 0 && this.contents.size() >= MAX_FLUIDS) {
            return 0;
        }
        
        // Only the shared free space limits the fill, whatever the fluid.
        final int accepted = Math.min(stack.getAmount(), this.getSpace());

        if (accepted > 0 && action.execute()) {
            if (idx < 0) {
                this.contents.add(stack.copyWithAmount(accepted));
            } else {
                this.contents.get(idx).grow(accepted);
            }
            
            this.onContentsChanged();
            this.onTransfer(accepted, 0);
        }
        
        return accepted;
    }

    @Override
    public FluidStack drain(final FluidStack stack, final IFluidHandler.FluidAction action) {
        if (stack.isEmpty()) {
            return FluidStack.EMPTY;
        }

        final int idx = this.index(stack);

        if (idx < 0) {
            return FluidStack.EMPTY;
        }
        
        final FluidStack stored = this.contents.get(idx);
        final int amount = Math.min(stack.getAmount(), stored.getAmount());
        final FluidStack res = stored.copyWithAmount(amount);

        if (amount > 0 && action.execute()) {
            stored.shrink(amount);
            if (stored.isEmpty()) {
                // Removing the emptied entry keeps contents free of empty stacks.
                this.contents.remove(idx);
            }
            this.onContentsChanged();
            this.onTransfer(0, amount);
        }

        return res;
    }

    @Override
    public FluidStack drain(final int amount, final IFluidHandler.FluidAction action) {
        // Drains the fluid listed first, which is the one getFluid reports.
        return amount <= 0 || this.contents.isEmpty() ? FluidStack.EMPTY : this.drain(this.contents.getFirst().copyWithAmount(amount), action);
    }

    @Override
    public FluidTank setCapacity(final int capacity) {
        return super.setCapacity(Math.max(0, capacity));
    }
    
    @Override
    public void setFluid(final FluidStack stack) {
        // Replaces all stored fluids with the single given stack.
        this.contents.clear();
        
        if (!stack.isEmpty()) {
            this.contents.add(stack.copy());
        }
        
        this.onContentsChanged();
    }

    @Override
    public FluidTank readFromNBT(final HolderLookup.Provider registries, final CompoundTag tag) {
        this.revision++;
        this.contents.clear();

        if (tag.contains("Fluids", Tag.TAG_LIST)) {
            final ListTag rows = tag.getList("Fluids", Tag.TAG_COMPOUND);
            
            // Rows past 128 are ignored. Duplicate fluids are merged, with the summed amount
            // clamped to Integer.MAX_VALUE.
            for (int idx = 0; idx < rows.size() && idx < MAX_FLUIDS; idx++) {
                final FluidStack stack = FluidStack.parseOptional(registries, rows.getCompound(idx));
                
                if (!stack.isEmpty()) {
                    final int existing = this.index(stack);
                    
                    if (existing < 0) {
                        this.contents.add(stack);
                    } else {
                        this.contents.get(existing).setAmount((int) Math.min(Integer.MAX_VALUE, (long) this.contents.get(existing).getAmount() + stack.getAmount()));
                    }
                }
            }
        } else {
            // Without a Fluids list, a single Fluid compound is read instead.
            final FluidStack legacy = FluidStack.parseOptional(registries, tag.getCompound("Fluid"));
            
            if (!legacy.isEmpty()) {
                this.contents.add(legacy);
            }
        }

        return this;
    }

    @Override
    public CompoundTag writeToNBT(final HolderLookup.Provider registries, final CompoundTag tag) {
        final ListTag rows = new ListTag();
        
        for (final FluidStack stack : this.contents) {
            rows.add(stack.save(registries));
        }
        
        tag.put("Fluids", rows);
        return tag;
    }

    /**
     * Adds the stack back without checking space or the fluid limit, and without calling
     * onTransfer.
     */
    public void restore(final FluidStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        final int idx = this.index(stack);

        if (idx < 0) {
            this.contents.add(stack.copy());
        } else {
            this.contents.get(idx).grow(stack.getAmount());
        }
        
        this.onContentsChanged();
    }

    private int index(final FluidStack stack) {
        for (int idx = 0; idx < this.contents.size(); idx++) {
            if (FluidStack.isSameFluidSameComponents(this.contents.get(idx), stack)) {
                return idx;
            }
        }

        return -1;
    }
}
