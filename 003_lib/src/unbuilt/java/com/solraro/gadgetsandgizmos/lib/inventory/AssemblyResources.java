/*
 * Presents a changing set of block entities as one input-only fluid handler and one receiving
 * energy storage, and can move fluid from non-consumer blocks into consumer blocks. Every
 * operation re-reads the block list through targets(), so nothing is cached between calls. Fills
 * and receives first simulate each target to learn its limit. They then split the amount with
 * shares() and, on execute, hand each portion to its target. Fluid fills made by the proxy, and
 * the remainders returned by refillConsumers, run inside the fillScope callback, which wraps a
 * handler call and yields its int result.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Exposes an assembly connection's remote resource containers through one fluid handler and one energy storage.
 * Input fills are split fairly in live handler order. Both proxies are input-only: they never drain or extract.
 */
public final class AssemblyResources implements AssemblyResourceAccess {
    private final Supplier<List<BlockEntity>> blocks;
    private final Predicate<BlockEntity> consumer;
    private final Function<BlockEntity, IFluidHandler> fluid;
    private final Function<BlockEntity, IEnergyStorage> energy;
    /**
     * The supplier passed in is always a single handler call; whatever fillScope returns is taken
     * as that call's amount.
     */
    private final ToIntFunction<IntSupplier> fillScope;
    private final IFluidHandler fluidInput = new FluidInput();
    private final IEnergyStorage energyInput = new EnergyInput();

    public AssemblyResources(Supplier<List<BlockEntity>> blocks, Predicate<BlockEntity> consumer,
                             Function<BlockEntity, IFluidHandler> fluid,
                             Function<BlockEntity, IEnergyStorage> energy, ToIntFunction<IntSupplier> fillScope) {
        this.blocks = blocks;
        this.consumer = consumer;
        this.fluid = fluid;
        this.energy = energy;
        this.fillScope = fillScope;
    }

    @Override
    public IFluidHandler getAssemblyFluidHandler() {
        return this.fluidInput;
    }

    @Override
    public IEnergyStorage getAssemblyEnergyHandler() {
        return this.energyInput;
    }

    /**
     * Null and removed entries are dropped, as is any block entity that is itself an
     * AssemblyResourceAccess, so a proxy is never chosen as a target.
     */
    private List<BlockEntity> targets() {
        return this.blocks.get().stream()
                .filter(be -> be != null && !be.isRemoved() && !(be instanceof AssemblyResourceAccess))
                .toList();
    }

    private List<IFluidHandler> fluids() {
        List<IFluidHandler> res = new ArrayList<>();
        for (BlockEntity be : targets()) res.add(this.fluid.apply(be));
        return ResourceRouting.distinct(res);
    }

    /**
     * Only storages reporting canReceive are kept, so the stored and max totals below count
     * receiving storages only.
     */
    private List<IEnergyStorage> energy() {
        List<IEnergyStorage> res = new ArrayList<>();
        for (BlockEntity be : targets()) {
            IEnergyStorage handler = this.energy.apply(be);
            if (handler != null && handler.canReceive()) res.add(handler);
        }
        return ResourceRouting.distinct(res);
    }

    /**
     * Moves fluid from the non-consumer handlers of the assembly into each consumer's handler.
     */
    public void refillConsumers() {
        // Every non-consumer handler is a source. Each consumer then pulls from every source tank
        // in turn, skipping a source that is the very same handler object as its own input.
        List<BlockEntity> targets = targets();
        List<IFluidHandler> sources = new ArrayList<>();
        for (BlockEntity be : targets) {
            if (!this.consumer.test(be)) sources.add(this.fluid.apply(be));
        }
        sources = ResourceRouting.distinct(sources);
        for (BlockEntity be : targets) {
            if (!this.consumer.test(be)) continue;
            IFluidHandler input = this.fluid.apply(be);
            if (input == null) continue;
            for (IFluidHandler source : sources) {
                if (source == input) continue;
                for (int idx = 0; idx < source.getTanks(); idx++) {
                    FluidStack available = source.getFluidInTank(idx);
                    if (available.isEmpty()) continue;
                    // The simulated drain of the tank's whole content shows what the source will
                    // give. The consumer's simulated fill then trims that, so only the amount both
                    // sides accept is drained for real.
                    FluidStack offered = source.drain(available.copy(), IFluidHandler.FluidAction.SIMULATE);
                    if (offered.isEmpty()) continue;
                    int accepted = input.fill(offered, IFluidHandler.FluidAction.SIMULATE);
                    if (accepted <= 0) continue;
                    FluidStack drained = source.drain(offered.copyWithAmount(accepted),
                            IFluidHandler.FluidAction.EXECUTE);
                    if (drained.isEmpty()) continue;
                    int delivered = input.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                    if (delivered < drained.getAmount()) {
                        // Return only the undelivered tail to the source; it may refuse it if it has no room.
                        FluidStack remainder = drained.copyWithAmount(drained.getAmount() - delivered);
                        this.fillScope.applyAsInt(() -> source.fill(remainder, IFluidHandler.FluidAction.EXECUTE));
                    }
                    // Only a positive delivery marks the consumer as changed.
                    if (delivered > 0) be.setChanged();
                }
            }
        }
    }

    /**
     * Splits amount in rounds: each round gives every target still under its limit up to
     * ceil(remaining/active), in list order, until nothing remains or all are full. Example:
     * limits [10,2,10], amount 15; round one (share 5) gives 5,2,5 with 3 left; round two (active
     * 2, share 2) gives 7,2,6.
     */
    private static int[] shares(int[] limits, int amount) {
        int[] res = new int[limits.length];
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            int active = 0;
            for (int idx = 0; idx < limits.length; idx++) if (res[idx] < limits[idx]) active++;
            if (active == 0) break;
            // Long arithmetic keeps remaining + active - 1 from overflowing when remaining is near
            // Integer.MAX_VALUE.
            int share = (int) (((long) remaining + active - 1L) / active);
            for (int idx = 0; idx < limits.length && remaining > 0; idx++) {
                int accepted = Math.min(remaining, Math.min(share, limits[idx] - res[idx]));
                res[idx] += accepted;
                remaining -= accepted;
            }
        }
        return res;
    }

    /**
     * Clamps a long sum to 0..Integer.MAX_VALUE so totals over many handlers cannot wrap negative.
     */
    private static int bounded(long val) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, val));
    }

    /**
     * Shows all target tanks as a single virtual tank with index 0.
     */
    private final class FluidInput implements IFluidHandler {
        @Override public int getTanks() { return 1; }
        @Override
        public FluidStack getFluidInTank(int tank) {
            if (tank != 0) return FluidStack.EMPTY;
            // The summed amount is reported only while every non-empty tank holds the same fluid
            // and components. Any mix reports empty.
            FluidStack res = FluidStack.EMPTY;
            for (IFluidHandler handler : fluids()) {
                for (int idx = 0; idx < handler.getTanks(); idx++) {
                    FluidStack val = handler.getFluidInTank(idx);
                    if (val.isEmpty()) continue;
                    if (res.isEmpty()) res = val.copy();
                    else if (!FluidStack.isSameFluidSameComponents(res, val)) return FluidStack.EMPTY;
                    else res.setAmount(bounded((long) res.getAmount() + val.getAmount()));
                }
            }
            return res;
        }
        @Override
        public int getTankCapacity(int tank) {
            if (tank != 0) return 0;
            long total = 0;
            for (IFluidHandler handler : fluids()) for (int idx = 0; idx < handler.getTanks(); idx++)
                total += handler.getTankCapacity(idx);
            return bounded(total);
        }
        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Validity is probed with a simulated 1-unit fill across all targets.
            return tank == 0 && !stack.isEmpty()
                    && fill(stack.copyWithAmount(1), IFluidHandler.FluidAction.SIMULATE) > 0;
        }
        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (resource.isEmpty()) return 0;
            List<IFluidHandler> targets = fluids();
            int[] limits = new int[targets.size()];
            for (int idx = 0; idx < limits.length; idx++) {
                IFluidHandler target = targets.get(idx);
                // Each target is simulated with the full resource, so its limit is the most it
                // would take on its own.
                limits[idx] = Math.max(0, fillScope.applyAsInt(
                        () -> target.fill(resource.copy(), IFluidHandler.FluidAction.SIMULATE)));
            }
            int[] allocations = shares(limits, resource.getAmount());
            int accepted = 0;
            for (int idx = 0; idx < allocations.length; idx++) {
                if (allocations[idx] <= 0) continue;
                IFluidHandler target = targets.get(idx);
                FluidStack offered = resource.copyWithAmount(allocations[idx]);
                // A simulation returns the planned split without calling the targets again. On
                // execute, the real fill results are summed, and these can come to less than the
                // plan.
                accepted += action.simulate() ? allocations[idx]
                        : fillScope.applyAsInt(() -> target.fill(offered, action));
            }
            return accepted;
        }
        /**
         * Both drains return empty: the proxy only accepts fluid.
         */
        @Override public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) { return FluidStack.EMPTY; }
        @Override public FluidStack drain(int amount, IFluidHandler.FluidAction action) { return FluidStack.EMPTY; }
    }

    private final class EnergyInput implements IEnergyStorage {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Uses the same simulate-then-split scheme as the fluid fill, but calls the storages
            // directly rather than through fillScope.
            if (amount <= 0) return 0;
            List<IEnergyStorage> targets = energy();
            int[] limits = new int[targets.size()];
            for (int idx = 0; idx < limits.length; idx++)
                limits[idx] = Math.max(0, targets.get(idx).receiveEnergy(amount, true));
            int[] allocations = shares(limits, amount);
            int accepted = 0;
            for (int idx = 0; idx < allocations.length; idx++) if (allocations[idx] > 0)
                accepted += simulate ? allocations[idx] : targets.get(idx).receiveEnergy(allocations[idx], false);
            return accepted;
        }
        @Override public int extractEnergy(int amount, boolean simulate) { return 0; }
        @Override
        public int getEnergyStored() {
            long total = 0;
            for (IEnergyStorage target : energy()) total += target.getEnergyStored();
            return bounded(total);
        }
        @Override
        public int getMaxEnergyStored() {
            long total = 0;
            for (IEnergyStorage target : energy()) total += target.getMaxEnergyStored();
            return bounded(total);
        }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }
}
