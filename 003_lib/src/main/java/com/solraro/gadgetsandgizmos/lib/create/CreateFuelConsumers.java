/*
 * Links gadgets to Create's blaze burners in three ways. It computes how many ticks an item would
 * feed a burner. It expands a selected steam engine into its tank's controller plus the burners in
 * the layer below it. It wraps a burner as a one-slot item handler that only accepts fuel, one
 * item per insert, through the burner's own insertion logic.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.AllTags;
import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;
import com.simibubi.create.api.registry.CreateDataMaps;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

public final class CreateFuelConsumers {
    private CreateFuelConsumers() {
    }

    /**
     * Fuel sources are checked in order: the superheated data map, then the regular data map, then
     * the special tag (3200), then the vanilla smelting burn time, then the regular tag (1600).
     * The first match wins. An item with no match, or an empty stack, gives 0.
     */
    public static int burnTicks(ItemStack stack) {
        if (stack.isEmpty())
            return 0;
        Holder.Reference<Item> holder = stack.getItem().builtInRegistryHolder();
        // Checked before the regular map, so an item listed in both reports its superheated burn
        // time.
        BlazeBurnerFuel special = holder.getData(CreateDataMaps.SUPERHEATED_BLAZE_BURNER_FUELS);
        if (special != null)
            return special.burnTime();
        BlazeBurnerFuel regular = holder.getData(CreateDataMaps.REGULAR_BLAZE_BURNER_FUELS);
        if (regular != null)
            return regular.burnTime();
        if (AllTags.AllItemTags.BLAZE_BURNER_FUEL_SPECIAL.matches(stack))
            return 3200;
        int vanilla = stack.getBurnTime(RecipeType.SMELTING);
        // A positive vanilla burn time wins over the regular-tag fallback, so 1600 applies only to
        // tagged items that vanilla does not burn.
        return vanilla > 0 ? vanilla : (AllTags.AllItemTags.BLAZE_BURNER_FUEL_REGULAR.matches(stack) ? 1600 : 0);
    }

    /**
     * A steam engine stands for its whole boiler: the list holds the tank controller first,
     * followed by any blaze burners found under it. Any other block entity comes back as a
     * one-element list.
     */
    public static List<BlockEntity> expand(BlockEntity selected) {
        if (selected instanceof SteamEngineBlockEntity engine) {
            FluidTankBlockEntity tank = engine.getTank();
            // An engine without a tank, or whose tank has no level, expands to nothing, not even
            // itself.
            if (tank == null || tank.getLevel() == null)
                return List.of();
            FluidTankBlockEntity root = tank.getControllerBE();
            if (root == null)
                return List.of();
            List<BlockEntity> results = new ArrayList<>();
            results.add(root);
            // The scan is capped at a 9 x 9 footprint, so at most 81 positions are checked.
            int width = Math.min(9, root.getWidth());
            for (int x = 0; x < width; x++)
                for (int z = 0; z < width; z++) {
                    // Positions are one block below the controller, offset 0 to width-1 in both x
                    // and z.
                    BlockPos position = root.getBlockPos().offset(x, -1, z);
                    // Positions that are not loaded are skipped rather than queried.
                    if (!root.getLevel().isLoaded(position))
                        continue;
                    BlockEntity burner = root.getLevel().getBlockEntity(position);
                    if (burner instanceof BlazeBurnerBlockEntity)
                        results.add(burner);
                }
            return List.copyOf(results);
        }
        return List.of(selected);
    }

    /**
     * Shows a burner as a single slot that always reads empty, never gives items back and takes
     * fuel one item at a time.
     */
    public static IItemHandler burnerInput(BlazeBurnerBlockEntity burner) {
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Valid means a simulated insert of a single item is fully accepted, i.e. the
                // burner would really take it now.
                return insertItem(slot, stack.copyWithCount(1), true).isEmpty();
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Returning the stack unchanged signals that nothing was accepted. This covers any
                // slot other than 0, empty stacks, removed or creative burners, and calls on the
                // client side.
                if (slot != 0 || stack.isEmpty() || burner.isRemoved() || burner.isCreative()
                        || burner.getLevel() == null || burner.getLevel().isClientSide)
                    return stack;
                // Only one item is offered, and simulate is passed through, so a simulated call
                // leaves the burner untouched.
                InteractionResultHolder<ItemStack> result = BlazeBurnerBlock.tryInsert(
                        burner.getBlockState(), burner.getLevel(), burner.getBlockPos(), stack.copyWithCount(1),
                        false, false, simulate);
                // If the burner did not consume the item, for example because it is not fuel, the
                // whole stack is refused.
                if (!result.getResult().consumesAction())
                    return stack;
                // A container left behind by the fuel, such as an empty bucket, is dropped at the burner.
                if (!simulate && !result.getObject().isEmpty())
                    Block.popResource(burner.getLevel(), burner.getBlockPos(), result.getObject());
                // The caller's stack is copied rather than shrunk in place. For example, inserting
                // 16 coal returns a new stack of 15.
                ItemStack remainder = stack.copy();
                remainder.shrink(1);
                return remainder;
            }
        };
    }
}
