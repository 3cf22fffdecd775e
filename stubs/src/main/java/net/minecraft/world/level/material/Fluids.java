// Stand-in for Minecraft: the game's fluids (water and lava, still and flowing), written from this project's calls; not the real API.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The empty fluid and four vanilla fluids, paired into source and flowing forms by name.
 */
public final class Fluids {
    /** The absence of a fluid: no bucket, and a fluid type with no name. */
    public static final Fluid EMPTY = new Fluid() {
        private final FluidType type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));

        @Override
        public Item getBucket() {
            return net.minecraft.world.item.Items.AIR;
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }

        @Override
        public String toString() {
            return "empty";
        }
    };
    public static final FlowingFluid WATER = new Vanilla("water", true);
    public static final FlowingFluid FLOWING_WATER = new Vanilla("water", false);
    public static final FlowingFluid LAVA = new Vanilla("lava", true);
    public static final FlowingFluid FLOWING_LAVA = new Vanilla("lava", false);

    private Fluids() {
    }

    private static final class Vanilla extends FlowingFluid {
        private final String name;
        private final boolean source;
        private final FluidType type;

        Vanilla(String name, boolean source) {
            this.name = name;
            this.source = source;
            // Each instance builds its own FluidType, so water and flowing water don't share one
            // here, unlike NeoForge.
            this.type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + name));
        }

        @Override
        public Item getBucket() {
            // Every vanilla fluid gives the empty bucket here; Minecraft gives the water or lava
            // bucket.
            return Items.BUCKET;
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }

        @Override
        public Fluid getSource() {
            return name.equals("water") ? WATER : LAVA;
        }

        @Override
        public Fluid getFlowing() {
            return name.equals("water") ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public boolean isSource() {
            return source;
        }

        @Override
        public String toString() {
            return (source ? "" : "flowing_") + name;
        }
    }
}
