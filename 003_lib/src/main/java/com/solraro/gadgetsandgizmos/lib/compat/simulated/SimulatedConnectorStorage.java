/*
 * Builds one resource pool per server-side, loaded docking connector and caches it. The pool holds
 * one item handler, one fluid handler and one energy storage, and each reads and writes the
 * connector's inventory, tank and battery directly. Each operation that actually moves something
 * calls changed, which marks the connector and sends its data. The cache holds both the block
 * entity and the pool weakly, so a pool can be collected and rebuilt on the next lookup. Energy
 * only moves when the battery implements EnergyBuffer.
 */
package com.solraro.gadgetsandgizmos.lib.compat.simulated;

import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorSoloInventory;
import dev.simulated_team.simulated.multiloader.inventory.neoforge.ContainerWrapper;
import dev.simulated_team.simulated.multiloader.tanks.CFluidType;
import dev.simulated_team.simulated.multiloader.tanks.SingleTank;
import dev.simulated_team.simulated.multiloader.tanks.neoforge.SingleTankWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Exposes the item, fluid and energy storage of a docking connector as a cached resource pool.
 */
public final class SimulatedConnectorStorage {
    /**
     * Keys are weak so that removed block entities can be collected. The values are WeakReferences
     * because every handler captures the connector, which is also the key, and a strong value
     * would keep that key reachable forever.
     */
    private static final Map<BlockEntity, WeakReference<ResourceRouting.Pool>> POOLS = new WeakHashMap<>();

    private SimulatedConnectorStorage() {
    }

    /**
     * Returns Pool.EMPTY for anything that is not a docking connector, is removed, has no level,
     * runs on the client, or sits in an unloaded position; otherwise returns the cached pool or
     * builds a new one.
     */
    public static ResourceRouting.Pool localResources(BlockEntity endpoint) {
        if (!(endpoint instanceof DockingConnectorBlockEntity connector) || endpoint.isRemoved()
                || endpoint.getLevel() == null || endpoint.getLevel().isClientSide
                || !endpoint.getLevel().isLoaded(endpoint.getBlockPos())) {
            return ResourceRouting.Pool.EMPTY;
        }
        var cached = POOLS.get(endpoint);
        // The referent may have been cleared by the garbage collector, in which case a fresh pool
        // is built below and re-cached.
        var pool = cached == null ? null : cached.get();
        if (pool != null) {
            return pool;
        }
        var items = new ContainerWrapper<DockingConnectorSoloInventory>(connector.inventory) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Only slot 0 accepts items, and it rejects empty stacks, so insertion into any
                // other slot returns the stack untouched.
                return slot == 0 && !stack.isEmpty();
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                super.setStackInSlot(slot, stack);
                // Every direct slot write, including the one insertItem makes, marks and syncs the
                // connector.
                changed(connector);
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (!this.isItemValid(slot, stack)) {
                    return stack;
                }
                var current = this.getStackInSlot(slot);
                if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
                    return stack;
                }
                // Example: slot limit 64, max stack size 16 and 10 items present give space 6, so
                // inserting 8 moves 6 and returns 2. Math.max keeps space at 0 if the slot already
                // holds more than the cap.
                var space = Math.max(0, Math.min(this.getSlotLimit(slot), stack.getMaxStackSize()) - current.getCount());
                var amount = Math.min(stack.getCount(), space);
                if (amount <= 0) {
                    return stack;
                }
                if (!simulate) {
                    // The incoming stack serves as the template, which is safe because the slot is
                    // either empty or holds the same item and components.
                    this.setStackInSlot(slot, stack.copyWithCount(current.getCount() + amount));
                }
                return stack.copyWithCount(stack.getCount() - amount);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                var extracted = super.extractItem(slot, amount, simulate);
                // Only a real, non-empty extraction syncs, so simulations and failed pulls leave
                // the connector untouched.
                if (!simulate && !extracted.isEmpty()) {
                    changed(connector);
                }
                return extracted;
            }
        };
        var fluids = new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                // Reports EMPTY for any tank other than 0, a non-positive amount, or a missing or
                // blank type. The amount is clamped to Integer.MAX_VALUE before the int cast.
                return tank != 0 || connector.tank.amount <= 0 || connector.tank.type == null
                        || connector.tank.type.isBlank()
                        ? FluidStack.EMPTY
                        : SingleTankWrapper.fromCType(connector.tank.type,
                                (int) Math.min(Integer.MAX_VALUE, connector.tank.amount));
            }

            @Override
            public int getTankCapacity(int tank) {
                // Capacity is clamped the same way, and tanks other than 0 report zero.
                return tank == 0 ? (int) Math.min(Integer.MAX_VALUE, connector.tank.capacity) : 0;
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                return tank == 0 && !stack.isEmpty();
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) {
                    return 0;
                }
                var type = SingleTankWrapper.toCType(resource);
                // The tank is changed only when the amount is positive and the action executes, so
                // a simulated fill never touches it.
                var accepted = (int) SingleTank.calculateInsert(connector.tank, type, resource.getAmount());
                if (accepted > 0 && action.execute()) {
                    SingleTank.applyInsert(connector.tank, type, accepted);
                    changed(connector);
                }
                return accepted;
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) {
                    return FluidStack.EMPTY;
                }
                var type = SingleTankWrapper.toCType(resource);
                var drained = (int) SingleTank.calculateExtract(connector.tank, type, resource.getAmount());
                if (drained > 0 && action.execute()) {
                    SingleTank.applyExtract(connector.tank, drained);
                    changed(connector);
                }
                // The result always carries the requested fluid, with the drained amount, which
                // may be zero.
                return resource.copyWithAmount(drained);
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                // Turns an amount-only request into a typed one using the fluid the tank currently
                // reports, then reuses the typed drain.
                return maxDrain <= 0 ? FluidStack.EMPTY
                        : this.drain(this.getFluidInTank(0).copyWithAmount(maxDrain), action);
            }
        };
        var energy = new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                return this.transfer(maxReceive, simulate, true);
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return this.transfer(maxExtract, simulate, false);
            }

            // Shared by receive and extract. The amount is bounded by the request, the battery
            // throughput, and either the free space (insert) or the stored energy (extract).
            // Example: max 1000, stored 900, throughput 200, request 500 gives 100 on insert and
            // 200 on extract. A negative request yields 0.
            private int transfer(int requested, boolean simulate, boolean insert) {
                if (!(connector.battery instanceof EnergyBuffer buffer)) {
                    return 0;
                }
                var stored = this.getEnergyStored();
                var amount = Math.max(0, Math.min(requested, Math.min(connector.battery.getThroughput(),
                        insert ? this.getMaxEnergyStored() - stored : stored)));
                if (amount > 0 && !simulate) {
                    // The new value is computed from the stored amount read above and written back
                    // in one step.
                    buffer.gadgetsngizmos$setBufferEnergy(stored + (insert ? amount : -amount));
                    changed(connector);
                }
                return amount;
            }

            @Override
            public int getEnergyStored() {
                return connector.battery instanceof EnergyBuffer buffer ? buffer.gadgetsngizmos$getBufferEnergy() : 0;
            }

            @Override
            public int getMaxEnergyStored() {
                // Read straight from the battery, even when it is not an EnergyBuffer and transfer
                // would move nothing.
                return connector.battery.maxEnergy;
            }

            @Override
            public boolean canExtract() {
                return connector.battery.getThroughput() > 0;
            }

            @Override
            public boolean canReceive() {
                // Both directions are allowed exactly when the throughput is positive.
                return this.canExtract();
            }
        };
        // Cached only after all three handlers exist, so concurrent misses can each build a
        // separate pool.
        pool = new ResourceRouting.Pool(List.of(items), List.of(fluids), List.of(energy));
        POOLS.put(endpoint, new WeakReference<>(pool));
        return pool;
    }

    private static void changed(DockingConnectorBlockEntity connector) {
        connector.setChanged();
        connector.sendData();
    }

    /**
     * Read and write access to the energy stored in a connector's battery.
     */
    public interface EnergyBuffer {
        /**
         * transfer reads this value, adds or subtracts the moved amount, and writes the result
         * back through the setter.
         */
        int gadgetsngizmos$getBufferEnergy();

        void gadgetsngizmos$setBufferEnergy(int value);
    }
}
