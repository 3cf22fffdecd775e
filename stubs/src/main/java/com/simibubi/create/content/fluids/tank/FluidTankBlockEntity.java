// Stand-in for Create: a fluid tank block entity, one block of a multiblock tank led by its controller, written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidTankBlockEntity extends SmartBlockEntity implements com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer.Fluid {
    protected boolean window = true;
    /** Width and length of the whole tank (read on the controller); 0 until it is formed. */
    protected int width;
    protected int height;
    /** The controller's position; null for a tank block that has none. */
    protected BlockPos controller;
    public BoilerData boiler = new BoilerData();

    /** The tank's fluid (on the controller, the whole multiblock's). */
    protected net.neoforged.neoforge.fluids.capability.templates.FluidTank tankInventory;
    /** What the fluid capability exposes (the tank inventory). */
    protected net.neoforged.neoforge.fluids.capability.IFluidHandler fluidCapability;
    /** Set when the rendered fluid level must jump to the new value instead of easing. */
    protected boolean forceFluidLevelUpdate;
    private Object extraData;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        tankInventory = createInventory();
        fluidCapability = tankInventory;
        width = 1;
        height = 1;
    }

    /** The capacity of one tank block in mB. */
    public static int getCapacityMultiplier() {
        return 8000;
    }

    protected com.simibubi.create.foundation.fluid.SmartFluidTank createInventory() {
        return new com.simibubi.create.foundation.fluid.SmartFluidTank(getCapacityMultiplier(), this::onFluidStackChanged);
    }

    /** Called by the tank when its fluid changed. */
    protected void onFluidStackChanged(net.neoforged.neoforge.fluids.FluidStack newFluidStack) {
        setChanged();
        sendData();
    }

    /** The eased fill level the renderer draws (made on the client; null until then). */
    protected net.createmod.catnip.animation.LerpedFloat fluidLevel;

    public net.createmod.catnip.animation.LerpedFloat getFluidLevel() {
        return fluidLevel;
    }

    public net.neoforged.neoforge.fluids.capability.templates.FluidTank getTankInventory() {
        return tankInventory;
    }

    /** How full the tank is, 0..1. */
    public float getFillState() {
        return tankInventory.getCapacity() <= 0 ? 0 : Math.min(1, tankInventory.getFluidAmount() / (float) tankInventory.getCapacity());
    }

    /** Sets the tank's capacity for a multiblock of the given number of blocks. */
    public void applyFluidTankSize(int blocks) {
        tankInventory.setCapacity(blocks * getCapacityMultiplier());
        forceFluidLevelUpdate = true;
    }

    /** The number of blocks in the whole tank. */
    public int getTotalTankSize() {
        return width * width * height;
    }

    @Override
    public BlockPos getController() {
        return controller == null ? worldPosition : controller;
    }

    public void setController(BlockPos controller) {
        this.controller = controller == null || controller.equals(worldPosition) ? null : controller;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Extra state a multiblock keeps on its controller (null when none). */
    public Object getExtraData() {
        return extraData;
    }

    @Override
    public void notifyMultiUpdated() {
        setChanged();
        sendData();
    }

    /** Sends the data at once instead of at the end of the tick (the same here). */
    public void sendDataImmediately() {
        sendData();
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
