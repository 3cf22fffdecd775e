// Stand-in for Architectury: a fluid stack, written from this project's calls; not the real API.
package dev.architectury.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;

public final class FluidStack {
    private final Fluid fluid;
    private final long amount;
    private final DataComponentPatch patch;

    private FluidStack(Fluid fluid, long amount, DataComponentPatch patch) {
        this.fluid = fluid;
        this.amount = amount;
        this.patch = patch;
    }

    public static FluidStack create(Fluid fluid, long amount, DataComponentPatch patch) {
        return new FluidStack(fluid, amount, patch);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public long getAmount() {
        return amount;
    }
}
