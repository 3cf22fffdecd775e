// Stand-in for NeoForge: the shared properties of a fluid (name, density, viscosity, motion), written from this project's calls; not the real API.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;
    private final int density;
    private final int viscosity;
    private final double motionScale;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.density = properties.density;
        this.viscosity = properties.viscosity;
        this.motionScale = properties.motionScale;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public int getDensity() {
        return density;
    }

    public double motionScale() {
        return motionScale;
    }

    public static final class Properties {
        private String descriptionId;
        private int density = 1000;
        private int viscosity = 1000;
        private double motionScale = 0.014D;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }
    }

    /** The density of this stack of the fluid. */
    public int getDensity(FluidStack stack) {
        return getDensity();
    }

    /** Whether the fluid rises like a gas (a density of zero or below). */
    public boolean isLighterThanAir() {
        return getDensity() <= 0;
    }
}
