// Stand-in for Create: a fluid tank block entity, one block of a multiblock tank led by its controller, written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidTankBlockEntity extends SmartBlockEntity {
    protected boolean window = true;
    /** Width and length of the whole tank (read on the controller); 0 until it is formed. */
    protected int width;
    protected int height;
    /** The controller's position; null for a tank block that has none. */
    protected BlockPos controller;
    public BoilerData boiler = new BoilerData();

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The widest a tank may be formed. */
    public int getMaxWidth() {
        return 3;
    }

    /** Sets the windows flag of the tank. */
    public void setWindows(boolean window) {
        this.window = window;
    }

    /** Turns the windows of the tank this block belongs to on or off, unless its boiler is running. */
    public void toggleWindows() {
        BlockEntity be = controller == null || level == null ? this : level.getBlockEntity(controller);
        if (be instanceof FluidTankBlockEntity tank && !tank.boiler.isActive()) {
            tank.setWindows(!tank.window);
        }
    }

    /** Detaches this block from its controller, leaving a lone 1x1 tank. */
    public void removeController(boolean keepFluids) {
        if (level == null) {
            return;
        }
        controller = null;
        width = 1;
        height = 1;
        boiler = new BoilerData();
        BlockState state = getBlockState();
        if (FluidTankBlock.isTank(state)) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.SHAPE, window ? FluidTankBlock.Shape.WINDOW : FluidTankBlock.Shape.PLAIN), 22);
        }
        setChanged();
        sendData();
    }

    /** Writes the tank's data; the stand-in keeps nothing of its own. */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    /** Whether this block leads its tank (it has no controller, or is its own). */
    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    /** The tank's controller block entity (this one when it leads), or null when that is not loaded. */
    public FluidTankBlockEntity getControllerBE() {
        if (isController()) {
            return this;
        }
        return level != null && level.getBlockEntity(controller) instanceof FluidTankBlockEntity tank ? tank : null;
    }

    /** Width and length of the whole tank (read on the controller). */
    public int getWidth() {
        return width;
    }
}
