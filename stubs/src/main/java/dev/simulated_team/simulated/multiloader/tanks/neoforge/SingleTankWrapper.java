// Stand-in for Simulated: conversions between its fluid kinds and NeoForge fluid stacks, written from this project's calls; not the real API.
package dev.simulated_team.simulated.multiloader.tanks.neoforge;

import dev.simulated_team.simulated.multiloader.tanks.CFluidType;
import net.neoforged.neoforge.fluids.FluidStack;

public final class SingleTankWrapper {
    private SingleTankWrapper() {
    }

    public static FluidStack fromCType(CFluidType type, int amount) {
        return type == null || type.isBlank() || amount <= 0 ? FluidStack.EMPTY : new FluidStack(type.fluid(), amount);
    }

    public static CFluidType toCType(FluidStack stack) {
        return stack.isEmpty() ? CFluidType.EMPTY : new CFluidType(stack.getFluid());
    }
}
