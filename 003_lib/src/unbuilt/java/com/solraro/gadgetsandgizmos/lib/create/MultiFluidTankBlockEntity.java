/*
 * Makes a Create fluid tank in which every block keeps its own local tank of capacityPerBlock. The
 * multiblock's controller presents a CombinedFluidTank over all member tanks. Members are found by
 * scanning the multiblock's volume from the controller, and that list is cached for one game tick.
 * Each server tick, the controller moves any fluid a member holds beyond its own capacity into
 * other members with room. Transfer meters are kept per block and summed across members when rates
 * are asked for.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.inventory.CombinedFluidTank;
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public abstract class MultiFluidTankBlockEntity extends FluidTankBlockEntity implements IndependentFluidContainer, TransferTrackedStorage {
    /**
     * The supplier reads members() on each use, so the combined view follows the current member
     * list. Only the controller's instance is handed out, by getTankInventory.
     */
    private final CombinedFluidTank combined = new CombinedFluidTank(() ->
            members().stream().map(MultiFluidTankBlockEntity::localTank).toList());
    private List<MultiFluidTankBlockEntity> cachedMembers = List.of();
    /**
     * Member-cache key: the cache is reused only while the game tick, width and height all match.
     * Long.MIN_VALUE forces the next call to rescan.
     */
    private long membersTick = Long.MIN_VALUE;
    private int cachedWidth;
    private int cachedHeight;
    private TransferMeter transferMeter;
    /**
     * Set on all members while overflow is being moved, so those internal moves are not recorded
     * as transfers by onTransfer.
     */
    private boolean redistributing;

    /**
     * Created on first use. Its clock reads the level's game time, or 0 while no level is set.
     */
    private TransferMeter transferMeter() {
        if (transferMeter == null)
            transferMeter = new TransferMeter(() -> level == null ? 0L : level.getGameTime());
        return transferMeter;
    }

    @Override
    public TransferMeter.Rates transferRates() {
        TransferMeter.Rates result = TransferMeter.Rates.ZERO;
        for (MultiFluidTankBlockEntity member : members())
            result = result.plus(member.transferMeter().rates());
        return result;
    }

    protected MultiFluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Size of each block's own tank; the multiblock's size never changes it.
     */
    protected abstract int capacityPerBlock();

    @Override
    protected SmartFluidTank createInventory() {
        return new SharedCapacityFluidTank(capacityPerBlock(), this::onFluidStackChanged) {
            @Override
            public FluidTank setCapacity(int capacity) {
                // Whatever capacity is requested is replaced by capacityPerBlock, so resizing the
                // multiblock never changes a block's own tank.
                return super.setCapacity(capacityPerBlock());
            }

            @Override
            protected void onTransfer(int input, int output) {
                if (!redistributing)
                    transferMeter().record(input, output);
            }
        };
    }

    public SharedCapacityFluidTank localTank() {
        // The cast relies on tankInventory holding the SharedCapacityFluidTank made by
        // createInventory.
        return (SharedCapacityFluidTank)tankInventory;
    }

    @Override
    public MultiFluidTankBlockEntity getControllerBE() {
        // A non-controller whose controller position is not loaded gets null before the superclass
        // lookup. A controller of another block-entity class also gives null.
        if (!isController() && (level == null || !WorkerContainerAccess.isLoaded(level, getController())))
            return null;
        FluidTankBlockEntity root = super.getControllerBE();
        return root instanceof MultiFluidTankBlockEntity tank ? tank : null;
    }

    /**
     * Non-controllers forward to their controller. Without a level or a controller, the list is
     * just this block. Otherwise the controller scans height x width x width positions, at least 1
     * each; for example, width 2 and height 3 gives 12 positions. It keeps loaded, non-removed
     * tanks whose controller is this position. If none qualify, the list is just this block.
     */
    public List<MultiFluidTankBlockEntity> members() {
        MultiFluidTankBlockEntity root = getControllerBE();
        if (root != null && root != this)
            return root.members();
        if (level == null || root == null)
            return List.of(this);
        long gameTime = level.getGameTime();
        if (membersTick == gameTime && cachedWidth == width && cachedHeight == height)
            return cachedMembers;
        List<MultiFluidTankBlockEntity> result = new ArrayList<>();
        for (int y = 0; y < Math.max(1, height); y++)
            for (int x = 0; x < Math.max(1, width); x++)
                for (int z = 0; z < Math.max(1, width); z++) {
                    BlockPos position = worldPosition.offset(x, y, z);
                    if (WorkerContainerAccess.isLoaded(level, position)
                            && level.getBlockEntity(position) instanceof MultiFluidTankBlockEntity tank
                            && !tank.isRemoved() && tank.getController().equals(worldPosition))
                        result.add(tank);
                }
        cachedMembers = result.isEmpty() ? List.of(this) : List.copyOf(result);
        membersTick = gameTime;
        cachedWidth = width;
        cachedHeight = height;
        return cachedMembers;
    }

    @Override
    public FluidTank getTankInventory() {
        MultiFluidTankBlockEntity root = getControllerBE();
        // Every member with a reachable controller exposes the controller's combined view. A block
        // with no reachable controller exposes only its own tank.
        return root == null ? localTank() : root.combined;
    }

    @Override
    public float getFillState() {
        // combined is still null while the superclass constructor runs, because field initializers
        // have not executed yet; the raw inventory is used then. The ratio is capped at 1 because
        // a member can briefly hold more than its capacity.
        FluidTank inventory = combined == null ? tankInventory : getTankInventory();
        return inventory != null && inventory.getCapacity() > 0
                ? Math.min(1.0F, (float)inventory.getFluidAmount() / inventory.getCapacity()) : 0.0F;
    }

    @Override
    public void applyFluidTankSize(int blocks) {
        // The block count is ignored: capacity stays per block. The member cache is dropped so the
        // new shape is rescanned.
        tankInventory.setCapacity(capacityPerBlock());
        membersTick = Long.MIN_VALUE;
        forceFluidLevelUpdate = true;
    }

    @Override
    public void notifyMultiUpdated() {
        // Dropped before the superclass handles the update, so anything it triggers sees a fresh
        // scan.
        membersTick = Long.MIN_VALUE;
        super.notifyMultiUpdated();
    }

    @Override
    protected void onFluidStackChanged(FluidStack stack) {
        MultiFluidTankBlockEntity root = getControllerBE();
        // A member saves and syncs its own state, then notifies the controller with the
        // controller's combined fluid, not the member's local stack.
        if (root != null && root != this) {
            setChanged();
            sendData();
            root.onFluidStackChanged(root.getTankInventory().getFluid());
            return;
        }
        super.onFluidStackChanged(stack);
    }

    @Override
    public void tick() {
        super.tick();
        // Overflow is handled only on the server, by the controller, once per tick.
        if (level == null || level.isClientSide || !isController())
            return;
        List<MultiFluidTankBlockEntity> members = members();
        // Skips all work unless some member holds more than its own capacity.
        if (members.stream().noneMatch(member -> member.localTank().getFluidAmount() > member.localTank().getCapacity()))
            return;
        // The flags are cleared in finally, so an exception cannot leave meters muted.
        members.forEach(member -> member.redistributing = true);
        try {
            redistributeOverflow();
        } finally {
            members.forEach(member -> member.redistributing = false);
        }
    }

    /**
     * Each over-full member pushes its excess to other members with space. Each target is tried
     * from the highest slot down: the move is simulated first, the accepted amount is drained,
     * then filled for real. For example, with a capacity of 8000, a source holding 9500 has an
     * excess of 1500. A target with 1000 free takes 1000, and the remaining 500 is offered to the
     * next target.
     */
    private void redistributeOverflow() {
        for (MultiFluidTankBlockEntity source : members()) {
            SharedCapacityFluidTank sourceTank = source.localTank();
            int excess = sourceTank.getFluidAmount() - sourceTank.getCapacity();
            if (excess <= 0)
                continue;
            for (MultiFluidTankBlockEntity target : members()) {
                if (target == source || target.localTank().getSpace() <= 0)
                    continue;
                for (int slot = sourceTank.getTanks() - 1; slot >= 0 && excess > 0; slot--) {
                    FluidStack stack = sourceTank.getFluidInTank(slot).copyWithAmount(excess);
                    int accepted = target.localTank().fill(stack, IFluidHandler.FluidAction.SIMULATE);
                    if (accepted <= 0)
                        continue;
                    FluidStack drained = sourceTank.drain(stack.copyWithAmount(accepted),
                            IFluidHandler.FluidAction.EXECUTE);
                    int moved = target.localTank().fill(drained, IFluidHandler.FluidAction.EXECUTE);
                    if (moved < drained.getAmount())
                        sourceTank.restore(drained.copyWithAmount(drained.getAmount() - moved));
                    // Only the amount really moved counts against the excess, so any remainder is
                    // still offered to the next slots and targets.
                    excess -= moved;
                }
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Only non-controller blocks load TankContent here; for the controller it is left to
        // super.read.
        if (!isController())
            localTank().readFromNBT(registries, tag.getCompound("TankContent"));
        // After loading, the member cache is dropped so the next members() call rescans.
        membersTick = Long.MIN_VALUE;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Every block saves its own local tank. tag.put replaces any value the superclass already
        // stored under this key.
        tag.put("TankContent", localTank().writeToNBT(registries, new CompoundTag()));
    }
}
