// Stand-in for Create: a belt segment's block entity (its controller, length and index), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BeltBlockEntity extends KineticBlockEntity {
    public int beltLength;
    public int index;
    protected BlockPos controller;
    private BeltInventory inventory;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The belt's controller segment; the segment itself when none is set. */
    public BlockPos getController() {
        return controller == null ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
    }

    public boolean isController() {
        return getController().equals(worldPosition);
    }

    /** The controller's item inventory, made on first use. */
    public BeltInventory getInventory() {
        if (inventory == null) inventory = new BeltInventory(this);
        return inventory;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean("IsController", isController());
        tag.putInt("Length", beltLength);
        tag.putInt("Index", index);
        if (controller != null) tag.put("Controller", NbtUtils.writeBlockPos(controller));
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        beltLength = tag.getInt("Length");
        index = tag.getInt("Index");
        controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
    }
}
