/*
 * Presents the coolant tanks of a list of overclocking modules as one fluid handler with two tanks
 * per module: even indices are a module's coolant inlet, odd ones its outlet. Filling goes only
 * into inlets and draining only from outlets, walking modules in list order and passing the
 * remainder to the next. Every call re-checks that the owner and each module are enabled, loaded
 * and still the module found at their position; if the owner fails, the handler exposes nothing.
 * The supplier is read again on every call, so the set of modules can change between calls.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class ComputeCoolantFlow implements IFluidHandler {
    private final ComputeOverclocking.Source owner;
    private final Supplier<? extends List<? extends ComputeOverclocking.Source>> modules;

    public ComputeCoolantFlow(
        ComputeOverclocking.Source owner,
        Supplier<? extends List<? extends ComputeOverclocking.Source>> modules
    ) {
        this.owner = Objects.requireNonNull(owner);
        this.modules = Objects.requireNonNull(modules);
    }

    @Override
    public int getTanks() {
        // Example: three modules give six tanks, even if some are unavailable; those report empty
        // fluid and zero capacity.
        return available(owner) ? modules.get().size() * 2 : 0;
    }

    private ComputeThermalState state(int tank) {
        if (!available(owner)) {
            return null;
        }

        List<? extends ComputeOverclocking.Source> values = modules.get();

        // The tank index divided by 2 picks the module: tank 5 is module 2's outlet.
        if (tank < 0 || tank / 2 >= values.size()) {
            return null;
        }

        ComputeOverclocking.Source module = values.get(tank / 2);

        return available(module) ? module.thermalState() : null;
    }

    private static boolean available(ComputeOverclocking.Source module) {
        if (!module.enabled()) {
            return false;
        }

        // Sources that are not block entities need only be enabled.
        if (!(module instanceof BlockEntity block)) {
            return true;
        }

        Level level = block.getLevel();

        return level != null && !block.isRemoved()
            && level.isLoaded(block.getBlockPos())
            && UpgradeModuleConnections.find(
                level, block.getBlockPos()
            ) == module;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        ComputeThermalState state = state(tank);

        // Returns a copy, so callers cannot change the tank's contents through it.
        return state == null ? FluidStack.EMPTY
            : ((tank & 1) == 0
                ? state.coolant()
                : state.coolantOutlet()
            ).getFluid().copy();
    }

    @Override
    public int getTankCapacity(int tank) {
        ComputeThermalState state = state(tank);

        return state == null ? 0
            : ((tank & 1) == 0
                ? state.coolant()
                : state.coolantOutlet()
            ).getCapacity();
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        ComputeThermalState state = state(tank);

        // Odd outlet tanks never accept fluid.
        return state != null && (tank & 1) == 0
            && state.coolant().isFluidValid(0, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !available(owner)) {
            return 0;
        }

        int remaining = resource.getAmount();

        for (ComputeOverclocking.Source module : modules.get()) {
            if (!available(module)) {
                continue;
            }

            // Each inlet is offered only what is still left: with 1000 offered, if the first takes
            // 600, the second is offered 400.
            remaining -= module.thermalState().coolant().fill(
                resource.copyWithAmount(remaining), action
            );

            if (remaining == 0) {
                break;
            }
        }

        return resource.getAmount() - remaining;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        // The given stack acts as a fluid filter for the shared drain loop.
        return resource.isEmpty()
            ? FluidStack.EMPTY
            : drain(resource, resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return maxDrain <= 0
            ? FluidStack.EMPTY
            : drain(null, maxDrain, action);
    }

    /**
     * Once the first outlet yields fluid, resource becomes that stack, so later outlets drain only
     * the same fluid and the result stays one fluid type. Example: maxDrain 1000, first outlet
     * gives 300 water, next is asked for 700 water.
     */
    private FluidStack drain(FluidStack resource, int maxDrain, FluidAction action) {
        if (!available(owner)) {
            return FluidStack.EMPTY;
        }

        FluidStack result = FluidStack.EMPTY;
        int remaining = maxDrain;

        for (ComputeOverclocking.Source module : modules.get()) {
            if (!available(module)) {
                continue;
            }

            FluidTank outlet = module.thermalState().coolantOutlet();

            FluidStack drained = resource == null
                ? outlet.drain(remaining, action)
                : outlet.drain(resource.copyWithAmount(remaining), action);

            if (drained.isEmpty()) {
                continue;
            }

            // The first drained stack itself becomes the result and is grown in place by later
            // amounts.
            if (result.isEmpty()) {
                result = drained;
                resource = drained;
            } else {
                result.grow(drained.getAmount());
            }

            remaining -= drained.getAmount();

            if (remaining == 0) {
                break;
            }
        }

        return result;
    }
}
