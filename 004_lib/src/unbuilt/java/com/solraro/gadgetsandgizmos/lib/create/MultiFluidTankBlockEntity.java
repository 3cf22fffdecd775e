/*
 * Builds a Create fluid tank multiblock in which every block keeps fluid in its own fixed-size
 * local tank while the structure presents one combined tank. Any member's getTankInventory returns
 * the controller's combined view, which sums the local tanks of members(). members() scans the
 * controller's box of loaded blocks at most once per game tick and caches the result. On the
 * server, the controller's tick moves excess fluid out of any over-full block into members with
 * space. It sets the redistributing flag on every member during that move, so internal moves are
 * not counted by the transfer meters. write and read store each block's local content under
 * "TankContent".
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/// Create fluid tank whose blocks keep their own contents and expose them together as one tank.
public abstract class MultiFluidTankBlockEntity extends FluidTankBlockEntity implements
    IndependentFluidContainer, TransferTrackedStorage {
  /// Exposes the local tanks of all members as one tank.
  private final CombinedFluidTank combined = new CombinedFluidTank(() -> members().stream()
      .map(MultiFluidTankBlockEntity::localTank).toList());
  /**
   * Member cache for the controller; membersTick, cachedWidth and cachedHeight decide whether it
   * is still valid, and setting membersTick to Long.MIN_VALUE forces a rescan.
   */
  private List<MultiFluidTankBlockEntity> cachedMembers = List.of();
  private long membersTick = Long.MIN_VALUE;
  private int cachedWidth;
  private int cachedHeight;
  private TransferMeter transferMeter;
  /**
   * True only while the controller moves overflow between members, so onTransfer skips recording
   * those moves.
   */
  private boolean redistributing;

  /**
   * Created lazily; its clock reads the level's game time and reports 0 while no level is
   * attached.
   */
  private TransferMeter transferMeter() {
    if (transferMeter == null) {
      transferMeter = new TransferMeter(() -> level == null ? 0L : level.getGameTime());
    }
    return transferMeter;
  }

  /**
   * Sums the meters of all members, so every block of a structure reports the same whole-structure
   * traffic.
   */
  @Override
  public TransferMeter.Rates transferRates() {
    var res = TransferMeter.Rates.ZERO;
    for (var member : members()) {
      res = res.plus(member.transferMeter().rates());
    }
    return res;
  }

  protected MultiFluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
    super(type, pos, state);
  }

  /// Returns the fluid capacity contributed by one tank block.
  protected abstract int capacityPerBlock();

  /**
   * The setCapacity override ignores the requested size and always keeps capacityPerBlock, so
   * resizing the whole structure never enlarges a single block's local tank.
   */
  @Override
  protected SmartFluidTank createInventory() {
    return new SharedCapacityFluidTank(capacityPerBlock(), this::onFluidStackChanged) {
      @Override
      public FluidTank setCapacity(int capacity) {
        return super.setCapacity(capacityPerBlock());
      }

      @Override
      protected void onTransfer(int input, int output) {
        if (!redistributing) {
          transferMeter().record(input, output);
        }
      }
    };
  }

  /**
   * tankInventory is the tank built by createInventory, so the cast always matches.
   */
  public SharedCapacityFluidTank localTank() {
    return (SharedCapacityFluidTank) tankInventory;
  }

  /**
   * Only a server-side controller with positive dimensions may change windows. Every position in
   * its width×width×height box must hold a block of the same type that points at this controller;
   * otherwise nothing changes and the method returns false. Windows stay hidden while the boiler
   * is active.
   */
  public boolean trySetWindows(boolean visible) {
    // Reject a partial structure before changing the window state.
    if (level == null || level.isClientSide || !isController() || width < 1 || height < 1) {
      return false;
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        for (int z = 0; z < width; z++) {
          var member = LoadedBlockEntities.get(level, worldPosition.offset(x, y, z));
          if (!(member instanceof MultiFluidTankBlockEntity tank) ||
              tank.getType() != getType() || !tank.getController().equals(worldPosition)) {
            return false;
          }
        }
      }
    }
    setWindows(visible && !boiler.isActive());
    setChanged();
    sendData();
    return true;
  }

  /**
   * Returns null when this block's controller position is not loaded, or when the resolved
   * controller is not a MultiFluidTankBlockEntity.
   */
  @Override
  public MultiFluidTankBlockEntity getControllerBE() {
    // A controller whose position is not loaded is not resolved.
    if (!isController() && (level == null || !WorkerContainerAccess.isLoaded(level, getController()))) {
      return null;
    }
    // Only a controller of this kind counts.
    var root = super.getControllerBE();
    return root instanceof MultiFluidTankBlockEntity multi ? multi : null;
  }

  /// Returns all loaded tank blocks currently belonging to this structure.
  public List<MultiFluidTankBlockEntity> members() {
    // A non-root block delegates to its root; with no resolvable root, the block forms a structure
    // of its own.
    var root = getControllerBE();
    if (root == null || root != this) {
      return root == null ? List.of(this) : root.members();
    }
    if (level != null) {
      var tick = level.getGameTime();
      // The cache is reused only within the same game tick and for the same dimensions.
      if (membersTick == tick && cachedWidth == width && cachedHeight == height) {
        return cachedMembers;
      }
      var res = new ArrayList<MultiFluidTankBlockEntity>();
      // Math.max(1, …) makes a block with zero width or height still scan its own position; width
      // 2 and height 3 scan 2×2×3 = 12 positions.
      for (int y = 0; y < Math.max(1, height); y++) {
        for (int x = 0; x < Math.max(1, width); x++) {
          for (int z = 0; z < Math.max(1, width); z++) {
            var pos = worldPosition.offset(x, y, z);
            // Only loaded positions are inspected.
            if (WorkerContainerAccess.isLoaded(level, pos) &&
                level.getBlockEntity(pos) instanceof MultiFluidTankBlockEntity member &&
                !member.isRemoved() && member.getController().equals(worldPosition)) {
              res.add(member);
            }
          }
        }
      }
      // An empty scan falls back to this block, so the combined tank never sees an empty list.
      cachedMembers = res.isEmpty() ? List.of(this) : List.copyOf(res);
      membersTick = tick;
      cachedWidth = width;
      cachedHeight = height;
      return cachedMembers;
    }
    return List.of(this);
  }

  /**
   * Any member with a resolvable root exposes the root's combined tank, so Create code sees the
   * amount of the whole structure.
   */
  @Override
  public FluidTank getTankInventory() {
    var root = getControllerBE();
    return root == null ? localTank() : root.combined;
  }

  @Override
  public float getFillState() {
    // combined is still null while the superclass constructor runs, so the raw tankInventory is
    // used then. The result is clamped to 1, so 9000 of 8000 reports 1.0 and 6000 of 8000 reports
    // 0.75.
    var tank = combined == null ? tankInventory : getTankInventory();
    return tank == null || tank.getCapacity() <= 0 ? 0 :
        Math.min(1, (float) tank.getFluidAmount() / tank.getCapacity());
  }

  /**
   * The block count is ignored because each block's capacity is fixed; the member cache is reset
   * because the geometry changed.
   */
  @Override
  public void applyFluidTankSize(int blocks) {
    tankInventory.setCapacity(capacityPerBlock());
    membersTick = Long.MIN_VALUE;
    forceFluidLevelUpdate = true;
  }

  /**
   * A structural change invalidates the member cache before Create propagates the update.
   */
  @Override
  public void notifyMultiUpdated() {
    membersTick = Long.MIN_VALUE;
    super.notifyMultiUpdated();
  }

  /**
   * A non-root block saves and syncs its own change, then notifies the root with the combined
   * fluid, so the root's handling reflects the whole structure.
   */
  @Override
  protected void onFluidStackChanged(FluidStack stack) {
    // Non-root blocks forward the change to the structure's root.
    var root = getControllerBE();
    if (root != null && root != this) {
      setChanged();
      sendData();
      root.onFluidStackChanged(root.getTankInventory().getFluid());
    } else super.onFluidStackChanged(stack);
  }

  @Override
  public void tick() {
    super.tick();
    // Runs only on a server-side controller, which owns redistribution for the structure.
    if (level == null || level.isClientSide || !isController()) return;
    var members = members();
    // Redistribute only when some block holds more than its own capacity.
    if (members.stream().noneMatch(tank -> tank.localTank().getFluidAmount() >
        tank.localTank().getCapacity())) return;
    // Flags are set on every member and cleared in finally, so an exception cannot leave meters
    // silenced.
    for (var member : members) member.redistributing = true;
    try {
      redistributeOverflow();
    } finally {
      for (var member : members) member.redistributing = false;
    }
  }

  /**
   * For each over-full member, the excess is offered to every other member that has space, walking
   * the source's fluids from the last index down. Each step simulates a fill, drains the accepted
   * amount, fills it for real and restores anything the target refused. For example, a source at
   * 9000 with capacity 8000 has 1000 overflow; a target with 300 space takes 300, and the
   * remaining 700 goes to the next target.
   */
  private void redistributeOverflow() {
    for (var member : members()) {
      var source = member.localTank();
      int overflow = source.getFluidAmount() - source.getCapacity();
      if (overflow <= 0) continue;
      for (var target : members()) {
        if (target == member || target.localTank().getSpace() <= 0) continue;
        for (int index = source.getTanks() - 1; index >= 0 && overflow > 0; index--) {
          var stack = source.getFluidInTank(index).copyWithAmount(overflow);
          int accepted = target.localTank().fill(stack, IFluidHandler.FluidAction.SIMULATE);
          if (accepted <= 0) continue;
          var drained = source.drain(stack.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
          int moved = target.localTank().fill(drained, IFluidHandler.FluidAction.EXECUTE);
          if (moved < drained.getAmount()) {
            // Fluid that was drained but not filled goes back to the source, so no amount is lost.
            source.restore(drained.copyWithAmount(drained.getAmount() - moved));
          }
          overflow -= moved;
        }
      }
    }
  }

  @Override
  public void initialize() {
    super.initialize();
    // Refreshes the client model once the structure is first set up.
    MultiblockRenderUpdates.refresh(this);
  }

  @Override
  protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    // The previous controller and size are captured so the model is refreshed only when the
    // geometry actually changed.
    var prevController = getController();
    int prevWidth = getWidth();
    int prevHeight = getHeight();
    super.read(tag, registries, clientPacket);
    // Non-root blocks restore their own local content.
    if (!isController()) localTank().readFromNBT(registries, tag.getCompound("TankContent"));
    membersTick = Long.MIN_VALUE;
    if (!prevController.equals(getController()) || prevWidth != getWidth() ||
        prevHeight != getHeight()) MultiblockRenderUpdates.refresh(this);
  }

  @Override
  public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    super.write(tag, registries, clientPacket);
    // Every block stores its own local content under "TankContent", which read loads back for
    // non-controller blocks.
    tag.put("TankContent", localTank().writeToNBT(registries, new CompoundTag()));
  }
}
