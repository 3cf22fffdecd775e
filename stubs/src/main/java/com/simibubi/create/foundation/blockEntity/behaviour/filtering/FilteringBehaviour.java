// Stand-in for Create: a block entity's filter slot (an item that items and fluids are tested against), written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class FilteringBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>("filtering");

    private ItemStack filter = ItemStack.EMPTY;

    public FilteringBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ItemStack getFilter() {
        return filter;
    }

    public boolean setFilter(ItemStack stack) {
        filter = stack == null ? ItemStack.EMPTY : stack.copy();
        return true;
    }

    /** An empty filter passes everything; otherwise the same item passes. */
    public boolean test(ItemStack stack) {
        return filter.isEmpty() || ItemStack.isSameItem(filter, stack);
    }

    /** An empty filter passes every fluid; otherwise the fluid the filter item holds must match. */
    public boolean test(FluidStack stack) {
        if (filter.isEmpty()) return true;
        return net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(filter)
                .map(contained -> FluidStack.isSameFluid(contained, stack)).orElse(false);
    }
}
