// Stand-in for Minecraft: a fluid with a source form and a flowing form, written from this project's calls; not the real API.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    /** Whether this is the source form. */
    public abstract boolean isSource();

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }
}
