/*
 * Presents the block entities of an assembly as one fluid input and one energy input. Every query
 * calls targets() again, so the supplier's current list is always used, and duplicate handlers are
 * dropped. An insert is split across handlers by shares(), then any remainder is offered to each
 * handler in order. refillConsumers separately moves fluid from the other blocks into consumer
 * blocks. Fluid fills run through fillScope, whose return value counts as the amount filled.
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

public final class AssemblyResources implements AssemblyResourceAccess {

    private final Supplier<List<BlockEntity>> blocks;
    /**
     * Blocks that pass this take fluid in refillConsumers; every other target acts as a producer.
     */
    private final Predicate<BlockEntity> consumer;
    /**
     * Maps a target to its fluid handler; a consumer that maps to null is skipped in
     * refillConsumers.
     */
    private final Function<BlockEntity, IFluidHandler> fluid;
    private final Function<BlockEntity, IEnergyStorage> energy;
    private final ToIntFunction<IntSupplier> fillScope;
    /**
     * Created once, so callers always get the same handler objects, while each call reads the
     * current targets.
     */
    private final IFluidHandler fluidInput = new FluidInput();
    private final IEnergyStorage energyInput = new EnergyInput();

    public AssemblyResources(Supplier<List<BlockEntity>> blocks,
                             Predicate<BlockEntity> consumer,
                             Function<BlockEntity, IFluidHandler> fluid,
                             Function<BlockEntity, IEnergyStorage> energy,
                             ToIntFunction<IntSupplier> fillScope) {
        this.blocks = blocks;
        this.consumer = consumer;
        this.fluid = fluid;
        this.energy = energy;
        this.fillScope = fillScope;
    }

    @Override
    public IFluidHandler getAssemblyFluidHandler() {
        return fluidInput;
    }

    @Override
    public IEnergyStorage getAssemblyEnergyHandler() {
        return energyInput;
    }

    /**
     * Drops null and removed blocks, and blocks that are themselves an AssemblyResourceAccess, so
     * one such input isn't routed into another.
     */
    private List<BlockEntity> targets() {
        return blocks.get().stream()
                .filter(block -> block != null
                        && !block.isRemoved()
                        && !(block instanceof AssemblyResourceAccess))
                .toList();
    }

    private List<IFluidHandler> fluids() {
        List<IFluidHandler> result = new ArrayList<>();
        for (BlockEntity block : targets()) {
            result.add(fluid.apply(block));
        }
        return ResourceRouting.distinct(result);
    }

    private List<IEnergyStorage> energy() {
        List<IEnergyStorage> result = new ArrayList<>();
        for (BlockEntity block : targets()) {
            IEnergyStorage store = energy.apply(block);
            // Stores that can't receive are left out before any capacity is measured.
            if (store != null && store.canReceive()) {
                result.add(store);
            }
        }
        return ResourceRouting.distinct(result);
    }

    /**
     * For each consumer block, offers every non-empty tank of every distinct producer, skipping a
     * producer that is the consumer's own handler.
     */
    public void refillConsumers() {
        List<BlockEntity> blocks = targets();
        List<IFluidHandler> producers = new ArrayList<>();
        for (BlockEntity block : blocks) {
            if (!consumer.test(block)) {
                producers.add(fluid.apply(block));
            }
        }
        producers = ResourceRouting.distinct(producers);
        for (BlockEntity block : blocks) {
            if (!consumer.test(block)) {
                continue;
            }
            IFluidHandler input = fluid.apply(block);
            if (input == null) {
                continue;
            }
            for (IFluidHandler producer : producers) {
                if (producer == input) {
                    continue;
                }
                for (int tank = 0; tank < producer.getTanks(); tank++) {
                    FluidStack available = producer.getFluidInTank(tank);
                    if (available.isEmpty()) {
                        continue;
                    }
                    // Simulates draining the whole tank to learn what the producer gives, then the
                    // consumer's simulated fill caps it: 1000 available and 300 accepted drains
                    // only 300.
                    FluidStack candidate = producer.drain(
                            available.copy(), IFluidHandler.FluidAction.SIMULATE);
                    if (candidate.isEmpty()) {
                        continue;
                    }
                    int accepted = input.fill(candidate, IFluidHandler.FluidAction.SIMULATE);
                    if (accepted <= 0) {
                        continue;
                    }
                    FluidStack drained = producer.drain(
                            candidate.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
                    if (drained.isEmpty()) {
                        continue;
                    }
                    int filled = input.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                    // If the real fill takes less than was drained, the surplus is filled back
                    // into the producer through fillScope, so the fluid isn't lost.
                    if (filled < drained.getAmount()) {
                        FluidStack leftover = drained.copyWithAmount(drained.getAmount() - filled);
                        fillScope.applyAsInt(() -> producer.fill(
                                leftover, IFluidHandler.FluidAction.EXECUTE));
                    }
                    // Only consumers that actually received fluid are marked changed.
                    if (filled > 0) {
                        block.setChanged();
                    }
                }
            }
        }
    }

    /**
     * Splits requested over capacities in rounds; each round gives every slot with room up to a
     * rounded-up even share, earlier slots first. Capacities {100, 10, 100} with 150: share 50
     * gives 50, 10, 50 with 40 left; then two slots have room, share 20 gives 70, 10, 70.
     */
    private static int[] shares(int[] capacities, int requested) {
        int[] result = new int[capacities.length];
        int remaining = Math.max(0, requested);
        while (remaining > 0) {
            int open = 0;
            for (int index = 0; index < capacities.length; index++) {
                if (result[index] < capacities[index]) {
                    open++;
                }
            }
            // Stops once every slot is full, so an amount above the total capacity is left partly
            // unassigned.
            if (open == 0) {
                break;
            }
            // Rounded-up division done in long, so remaining + open - 1 can't overflow int.
            int share = (int) (((long) remaining + open - 1) / open);
            for (int index = 0; index < capacities.length && remaining > 0; index++) {
                int accepted = Math.min(remaining, Math.min(share, capacities[index] - result[index]));
                result[index] += accepted;
                remaining -= accepted;
            }
        }
        return result;
    }

    /**
     * Sum of the values, clamped by bounded, or 0 for an empty array.
     */
    private static int sum(int[] values) {
        long result = 0L;
        for (int value : values) {
            result += value;
        }
        return bounded(result);
    }

    /**
     * Clamps a long sum into 0..Integer.MAX_VALUE, so totals over many handlers don't wrap.
     */
    private static int bounded(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
    }

    /**
     * One virtual tank over all target fluid handlers; it accepts fluid and always drains nothing.
     */
    private final class FluidInput implements IFluidHandler {

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            if (tank != 0) {
                return FluidStack.EMPTY;
            }
            // Sums one fluid across every tank; if two different fluids are present the tank
            // reports empty, e.g. water in one handler and lava in another gives EMPTY.
            FluidStack result = FluidStack.EMPTY;
            for (IFluidHandler fluids : fluids()) {
                for (int index = 0; index < fluids.getTanks(); index++) {
                    FluidStack contents = fluids.getFluidInTank(index);
                    if (contents.isEmpty()) {
                        continue;
                    }
                    if (result.isEmpty()) {
                        result = contents.copy();
                    } else if (FluidStack.isSameFluidSameComponents(result, contents)) {
                        result.setAmount(bounded((long) result.getAmount() + contents.getAmount()));
                    } else {
                        return FluidStack.EMPTY;
                    }
                }
            }
            return result;
        }

        @Override
        public int getTankCapacity(int tank) {
            if (tank != 0) {
                return 0;
            }
            // Adds up the capacity of every tank of every handler.
            long result = 0L;
            for (IFluidHandler fluids : fluids()) {
                for (int index = 0; index < fluids.getTanks(); index++) {
                    result += fluids.getTankCapacity(index);
                }
            }
            return bounded(result);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Valid if a simulated fill of one unit of the fluid reaches any handler.
            return tank == 0 && !stack.isEmpty()
                    && fill(stack.copyWithAmount(1), IFluidHandler.FluidAction.SIMULATE) > 0;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            List<IFluidHandler> fluids = fluids();
            int[] capacity = new int[fluids.size()];
            for (int index = 0; index < capacity.length; index++) {
                IFluidHandler fluid = fluids.get(index);
                // Each handler's simulated fill of the whole resource, through fillScope, counts
                // as its capacity for this insert; negative results become 0.
                capacity[index] = Math.max(0, fillScope.applyAsInt(
                        () -> fluid.fill(resource.copy(), IFluidHandler.FluidAction.SIMULATE)));
            }
            // A simulation reports the sum of what the handlers accept: capacities 300 and 500
            // for 1000 report 800.
            if (action.simulate()) {
                return Math.min(resource.getAmount(), sum(capacity));
            }
            // The even split runs first; a handler may take less than it was planned.
            int[] planned = shares(capacity, resource.getAmount());
            int accepted = 0;
            for (int index = 0; index < planned.length; index++) {
                if (planned[index] <= 0) {
                    continue;
                }
                IFluidHandler fluid = fluids.get(index);
                FluidStack offered = resource.copyWithAmount(planned[index]);
                accepted += Math.max(0, fillScope.applyAsInt(() -> fluid.fill(offered, action)));
            }
            // Whatever is still left is then offered to each handler in order until the resource
            // is used up.
            for (int index = 0; index < fluids.size() && accepted < resource.getAmount(); index++) {
                IFluidHandler fluid = fluids.get(index);
                FluidStack offered = resource.copyWithAmount(resource.getAmount() - accepted);
                accepted += Math.max(0, fillScope.applyAsInt(() -> fluid.fill(offered, action)));
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    /**
     * Same scheme for energy over the receiving stores: receives with the even split and a
     * remainder pass, extracts nothing, and reports clamped sums.
     */
    private final class EnergyInput implements IEnergyStorage {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0) {
                return 0;
            }
            List<IEnergyStorage> energySources = energy();
            int[] capacity = new int[energySources.size()];
            for (int index = 0; index < capacity.length; index++) {
                // A simulated receive of the whole amount is each store's capacity; unlike fluid,
                // these calls don't go through fillScope.
                capacity[index] = Math.max(0, energySources.get(index).receiveEnergy(maxReceive, true));
            }
            if (simulate) {
                // As with fill, a simulation returns the summed acceptance of all stores.
                return Math.min(maxReceive, sum(capacity));
            }
            int[] planned = shares(capacity, maxReceive);
            int accepted = 0;
            for (int index = 0; index < planned.length; index++) {
                if (planned[index] > 0) {
                    accepted += Math.max(0, energySources.get(index).receiveEnergy(planned[index], false));
                }
            }
            // Remainder pass: each store in order is offered what is still left.
            for (int index = 0; index < energySources.size() && accepted < maxReceive; index++) {
                accepted += Math.max(0, energySources.get(index)
                        .receiveEnergy(maxReceive - accepted, false));
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            long result = 0L;
            for (IEnergyStorage store : energy()) {
                result += store.getEnergyStored();
            }
            return bounded(result);
        }

        @Override
        public int getMaxEnergyStored() {
            long result = 0L;
            for (IEnergyStorage store : energy()) {
                result += store.getMaxEnergyStored();
            }
            return bounded(result);
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
