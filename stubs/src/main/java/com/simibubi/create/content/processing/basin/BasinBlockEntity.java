// Stand-in for Create: the basin's block entity (input and output inventories, fluid tanks, output buffer), written from this project's calls; not the real API.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BasinBlockEntity extends SmartBlockEntity {
    protected List<ItemStack> spoutputBuffer = new ArrayList<>();
    protected IFluidHandler fluidCapability;
    private final ItemStackHandler inputInventory = new ItemStackHandler(9);
    private final ItemStackHandler outputInventory = new ItemStackHandler(9);

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IItemHandlerModifiable getInputInventory() {
        return inputInventory;
    }

    public IItemHandlerModifiable getOutputInventory() {
        return outputInventory;
    }

    /**
     * Does nothing in this stub, unlike Create, where a tick empties the output buffer into
     * neighbouring blocks and updates the basin's contents.
     */
    public void tick() {
    }
}
