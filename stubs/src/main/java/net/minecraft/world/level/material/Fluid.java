// Stand-in for Minecraft: a fluid type (with NeoForge's fluid type link), written from this project's calls; not the real API.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    /** The filled bucket of this fluid, or air if it has none. */
    public abstract Item getBucket();

    /** NeoForge's shared properties of the fluid. */
    public abstract FluidType getFluidType();

    public boolean isSame(Fluid other) {
        return other == this;
    }
}
