// Stand-in for Minecraft: a biome's colours (the stand-in has one plains biome), written from this project's calls; not the real API.
package net.minecraft.world.level.biome;

public class Biome {
    public static final Biome PLAINS = new Biome();

    public int getGrassColor(double x, double z) {
        return 0x91BD59;
    }

    public int getFoliageColor() {
        return 0x77AB2F;
    }

    public int getWaterColor() {
        return 0x3F76E4;
    }
}
