// Stand-in for Create: the item vault's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends SmartBlockEntity implements com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer {
    /**
     * Fixed at 20 slots whatever the vault's size, unlike Create, where the controller's inventory
     * grows with the number of blocks in the multiblock.
     */
    protected final ItemStackHandler inventory = new ItemStackHandler(20);

    /** Set when the vault should try to form or join a multiblock on its next tick. */
    protected boolean updateConnectivity;
    /** The controller's position; null while this block leads. */
    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;
    protected net.minecraft.core.Direction.Axis axis = net.minecraft.core.Direction.Axis.X;

    public ItemVaultBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ItemVaultBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (updateConnectivity) updateConnectivity();
    }

    /** Tries to form the multiblock (the stand-in forms nothing) and clears the flag. */
    protected void updateConnectivity() {
        updateConnectivity = false;
    }

    @Override
    public BlockPos getController() {
        return controller == null ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller == null || controller.equals(worldPosition) ? null : controller;
    }

    @Override
    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    @Override
    public ItemVaultBlockEntity getControllerBE() {
        if (isController()) return this;
        return level != null && level.getBlockEntity(controller) instanceof ItemVaultBlockEntity vault ? vault : null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Gives a field that starts at X and is not set anywhere in this class, unlike Create, which
     * takes the axis from the vault's block state.
     */
    @Override
    public net.minecraft.core.Direction.Axis getMainConnectionAxis() {
        return axis;
    }

    /** Detaches the block from its controller, leaving a lone 1x1 vault. */
    public void removeController(boolean keepContents) {
        controller = null;
        width = 1;
        height = 1;
        setChanged();
        sendData();
    }

    @Override
    public void notifyMultiUpdated() {
        setChanged();
        sendData();
    }

    @Override
    protected void write(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (controller != null) tag.put("Controller", net.minecraft.nbt.NbtUtils.writeBlockPos(controller));
        tag.putInt("Size", width);
        tag.putInt("Length", height);
    }

    @Override
    protected void read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        controller = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        if (tag.contains("Size")) width = tag.getInt("Size");
        if (tag.contains("Length")) height = tag.getInt("Length");
    }

    public ItemStackHandler getInventoryOfBlock() {
        return inventory;
    }
}
