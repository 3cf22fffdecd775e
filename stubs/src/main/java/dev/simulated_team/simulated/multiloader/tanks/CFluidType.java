// Stand-in for Simulated: a loader-neutral fluid kind (the fluid, nothing else), written from this project's calls; not the real API.
package dev.simulated_team.simulated.multiloader.tanks;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public record CFluidType(Fluid fluid) {
    public static final CFluidType EMPTY = new CFluidType(Fluids.EMPTY);

    /** Whether this is no fluid at all. */
    public boolean isBlank() {
        return fluid == null || fluid == Fluids.EMPTY;
    }
}
