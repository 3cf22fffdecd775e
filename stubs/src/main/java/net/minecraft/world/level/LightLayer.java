// Stand-in for Minecraft: the two light layers, written from this project's calls; not the real API.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
