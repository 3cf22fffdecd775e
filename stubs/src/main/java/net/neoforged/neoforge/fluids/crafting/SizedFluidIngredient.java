// Stand-in for NeoForge: a fluid ingredient with an amount, written from this project's calls; not the real API.
package net.neoforged.neoforge.fluids.crafting;

import java.util.Arrays;
import net.neoforged.neoforge.fluids.FluidStack;

public class SizedFluidIngredient {
    private final FluidStack[] fluids;

    public SizedFluidIngredient(FluidStack... fluids) {
        this.fluids = Arrays.stream(fluids).map(FluidStack::copy).toArray(FluidStack[]::new);
    }

    /** The fluid stacks (with the amount) that satisfy it. */
    public FluidStack[] getFluids() {
        return Arrays.stream(fluids).map(FluidStack::copy).toArray(FluidStack[]::new);
    }

    public boolean test(FluidStack stack) {
        return Arrays.stream(fluids).anyMatch(fluid -> fluid.getFluid() == stack.getFluid() && stack.getAmount() >= fluid.getAmount());
    }
}
