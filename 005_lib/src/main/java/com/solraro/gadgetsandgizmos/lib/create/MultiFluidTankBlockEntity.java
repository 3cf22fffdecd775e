/*
 * A Create fluid tank multiblock in which each block holds its own fixed-capacity local tank. The
 * controller exposes a combined view over its members' local tanks. Non-controllers delegate
 * member lookup and their tank view to the controller, and member scans are cached for one game
 * tick per structure size. On the server, the controller's tick moves any member's excess above
 * capacity into other members, with transfer metering switched off during the move. Each member
 * saves its own contents, and structure changes clear the member cache and invalidate storage
 * networks.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.inventory.CombinedFluidTank;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.solraro.gadgetsandgizmos.lib.inventory.SharedCapacityFluidTank;
import com.solraro.gadgetsandgizmos.lib.inventory.TransferMeter;
import com.solraro.gadgetsandgizmos.lib.inventory.TransferTrackedStorage;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * A Create fluid tank multiblock in which every block keeps its own tank of fixed capacity; the
 * structure exposes the combined contents of all its loaded members.
 */
public abstract class MultiFluidTankBlockEntity extends FluidTankBlockEntity implements IndependentFluidContainer, TransferTrackedStorage {
    /**
     * Built from a supplier over members()' local tanks, which a non-controller forwards to its
     * controller's list.
     */
    private final CombinedFluidTank combined = new CombinedFluidTank(() -> members().stream()
            .map(MultiFluidTankBlockEntity::localTank)
            .toList());
    private List<MultiFluidTankBlockEntity> cachedMembers = List.of();
    /**
     * Long.MIN_VALUE acts as "stale"; it never equals a real game time, so the next members() call
     * rescans.
     */
    private long membersTick = Long.MIN_VALUE;
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Created lazily; its clock reads the game time of the current level, or 0 while there is
     * none.
     */
    private TransferMeter transferMeter;
    /**
     * Set on every member by the controller's tick while overflow is being moved, so those moves
     * are not metered.
     */
    private boolean redistributing;

    private TransferMeter transferMeter() {
        if (transferMeter == null) transferMeter = new TransferMeter(() -> level == null ? 0L : level.getGameTime());
        return transferMeter;
    }

    @Override
    public TransferMeter.Rates transferRates() {
        TransferMeter.Rates rates = TransferMeter.Rates.ZERO;
        // Sums the rates of every member, so any block of the structure reports the whole
        // structure's throughput.
        for (MultiFluidTankBlockEntity member : members()) rates = rates.plus(member.transferMeter().rates());
        return rates;
    }

    protected MultiFluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract int capacityPerBlock();

    @Override
    protected SmartFluidTank createInventory() {
        // Every local tank holds capacityPerBlock, whatever the size of the structure.
        return new SharedCapacityFluidTank(capacityPerBlock(), this::onFluidStackChanged) {
            @Override
            public FluidTank setCapacity(int capacity) {
                // The requested capacity is ignored, so resizing by the superclass cannot grow or
                // shrink a local tank.
                return super.setCapacity(capacityPerBlock());
            }

            @Override
            protected void onTransfer(int in, int out) {
                // Only fills and drains made outside overflow balancing reach the meter.
                if (!redistributing) transferMeter().record(in, out);
            }
        };
    }

    public SharedCapacityFluidTank localTank() {
        // The cast relies on tankInventory holding the tank built by createInventory.
        return (SharedCapacityFluidTank) tankInventory;
    }

    /**
     * Works only server-side on the controller. Every position in the width x height x width box
     * must hold a loaded tank of this type pointing at this controller, or nothing changes and
     * false is returned.
     */
    public boolean trySetWindows(boolean show) {
        if (level == null || level.isClientSide || !isController()) return false;
        if (width < 1 || height < 1) return false;

        for (int yOffset = 0; yOffset < height; yOffset++)
            for (int xOffset = 0; xOffset < width; xOffset++)
                for (int zOffset = 0; zOffset < width; zOffset++) {
                    BlockEntity candidate = LoadedBlockEntities.get(level, worldPosition.offset(xOffset, yOffset, zOffset));
                    if (!(candidate instanceof MultiFluidTankBlockEntity tank)
                            || tank.getType() != getType()
                            || !tank.getController().equals(worldPosition))
                        return false;
                }

        // Windows stay hidden while the boiler is active, even when show is true.
        setWindows(show && !boiler.isActive());
        setChanged();
        sendData();
        return true;
    }

    @Override
    public MultiFluidTankBlockEntity getControllerBE() {
        // A member whose controller position is not loaded gets null rather than a lookup at that
        // position.
        if (!isController() && (level == null || !WorkerContainerAccess.isLoaded(level, getController()))) return null;
        FluidTankBlockEntity controller = super.getControllerBE();
        // Returns null when the controller is a tank of another class.
        return controller instanceof MultiFluidTankBlockEntity tank ? tank : null;
    }

    public List<MultiFluidTankBlockEntity> members() {
        MultiFluidTankBlockEntity controller = getControllerBE();
        // Members always share the controller's cached list.
        if (controller != null && controller != this) return controller.members();
        // Without a loaded controller, or without a level, the tank stands alone.
        if (level == null || controller == null) return List.of(this);

        long now = level.getGameTime();
        // Reuses the scan within the same game tick while width and height are unchanged. For
        // example, ten calls in one tick cost one scan.
        if (membersTick == now && cachedWidth == width && cachedHeight == height) return cachedMembers;

        List<MultiFluidTankBlockEntity> found = new ArrayList<>();

        // Math.max keeps a zero width or height from skipping the controller's own position.
        for (int yOffset = 0; yOffset < Math.max(1, height); yOffset++) {
            for (int xOffset = 0; xOffset < Math.max(1, width); xOffset++)
                for (int zOffset = 0; zOffset < Math.max(1, width); zOffset++) {
                    BlockPos memberPos = worldPosition.offset(xOffset, yOffset, zOffset);
                    if (WorkerContainerAccess.isLoaded(level, memberPos)
                            && level.getBlockEntity(memberPos) instanceof MultiFluidTankBlockEntity member
                            && !member.isRemoved()
                            && member.getController()
                            .equals(worldPosition)) found.add(member);
                }
        }

        // An empty scan becomes a list of just this block, so the combined tank always has at
        // least one tank.
        cachedMembers = found.isEmpty() ? List.of(this) : List.copyOf(found);
        membersTick = now;
        cachedWidth = width;
        cachedHeight = height;
        return cachedMembers;
    }

    @Override
    public FluidTank getTankInventory() {
        MultiFluidTankBlockEntity controller = getControllerBE();
        // A member with an unloaded controller exposes only its own local tank.
        return controller == null ? localTank() : controller.combined;
    }

    @Override
    public float getFillState() {
        // Falls back to the raw tank while combined is still null, which holds if this runs before
        // field initializers.
        FluidTank inventory = combined == null ? tankInventory : getTankInventory();
        return inventory == null || inventory.getCapacity() <= 0
                ? 0
                : Math.min(1, inventory.getFluidAmount() / (float) inventory.getCapacity());
    }

    @Override
    public void applyFluidTankSize(int config) {
        // The config value is ignored; the capacity is always reset to the per-block size.
        tankInventory.setCapacity(capacityPerBlock());
        membersTick = Long.MIN_VALUE;
        forceFluidLevelUpdate = true;
    }

    @Override
    public void notifyMultiUpdated() {
        membersTick = Long.MIN_VALUE;
        super.notifyMultiUpdated();
        // Storage networks are rebuilt whenever the multiblock shape changes, on the server only.
        networkChanged();
    }
    @Override
    public void removeController(boolean keepContents) {
        super.removeController(keepContents);
        networkChanged();
    }
    @Override
    public void invalidate() {
        super.invalidate();
        networkChanged();
    }

    private void networkChanged() {
        // Client-side changes never invalidate the networks.
        if (level != null && !level.isClientSide) ContainerStorageNetworks.invalidate();
    }

    @Override
    protected void onFluidStackChanged(FluidStack old) {
        MultiFluidTankBlockEntity controller = getControllerBE();
        // A member syncs its own change, then passes the controller the combined fluid so the
        // controller can refresh its state.
        if (controller != null && controller != this) {
            setChanged();
            sendData();
            controller.onFluidStackChanged(controller.getTankInventory()
                    .getFluid());
            return;
        }

        super.onFluidStackChanged(old);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || !isController()) return;

        List<MultiFluidTankBlockEntity> members = members();
        // Nothing is moved unless some member holds more than its capacity.
        if (members.stream()
                .noneMatch(member -> member.localTank()
                        .getFluidAmount() > member.localTank()
                        .getCapacity())) return;

        // Moves made while balancing overflow are not counted as transfers.
        members.forEach(member -> member.redistributing = true);
        // The finally block clears the flag on every member even if balancing throws.
        try {
            redistributeOverflow();
        } finally {
            members.forEach(member -> member.redistributing = false);
        }
    }

    private void redistributeOverflow() {
        for (MultiFluidTankBlockEntity source : members()) {
            SharedCapacityFluidTank sourceTank = source.localTank();
            // The excess above capacity. For example, a capacity of 8000 holding 9500 gives 1500
            // to move.
            int amount = sourceTank.getFluidAmount() - sourceTank.getCapacity();
            if (amount <= 0) continue;

            for (MultiFluidTankBlockEntity destination : members()) {
                if (destination == source || destination.localTank()
                        .getSpace() <= 0) continue;

                // Tries the source's fluids from the last tank index down, offering each one at
                // the full remaining excess.
                for (int tank = sourceTank.getTanks() - 1; tank >= 0 && amount > 0; tank--) {
                    FluidStack stack = sourceTank.getFluidInTank(tank)
                            .copyWithAmount(amount);
                    // A simulated fill finds how much the destination can take before anything is
                    // drained.
                    int accepted = destination.localTank()
                            .fill(stack, IFluidHandler.FluidAction.SIMULATE);
                    if (accepted <= 0) continue;

                    FluidStack moved = sourceTank.drain(stack.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
                    int actuallyFilled = destination.localTank()
                            .fill(moved, IFluidHandler.FluidAction.EXECUTE);
                    // Whatever the destination refused after the drain is put back into the
                    // source, so no fluid is lost.
                    if (actuallyFilled < moved.getAmount()) sourceTank.restore(moved.copyWithAmount(moved.getAmount() - actuallyFilled));
                    // Only the amount actually filled counts against the excess, so the remainder
                    // goes on to later tanks and destinations.
                    amount -= actuallyFilled;
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Render state is refreshed, and networks are invalidated, once the superclass has set up
        // the structure.
        MultiblockRenderUpdates.refresh(this);
        networkChanged();
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        // The old controller and size are captured so the read can tell whether the structure
        // changed.
        BlockPos oldController = getController();
        int oldWidth = getWidth();
        int oldHeight = getHeight();

        super.read(compound, registries, clientPacket);
        // Non-controllers restore their own local tank from TankContent; the controller's tank is
        // left to super.read.
        if (!isController()) localTank().readFromNBT(registries, compound.getCompound("TankContent"));
        membersTick = Long.MIN_VALUE;

        // Render updates happen only when the controller or size actually changed.
        if (!oldController.equals(getController()) || oldWidth != getWidth() || oldHeight != getHeight()) MultiblockRenderUpdates.refresh(this);
    }

    @Override
    public void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(compound, registries, clientPacket);
        // Every member writes its own local tank, so each block's contents survive independently
        // of the structure.
        compound.put("TankContent", localTank().writeToNBT(registries, new CompoundTag()));
    }
}
