// Stand-in for Minecraft: a villager's sensor of the blocks near its job site, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.sensing;

public class SecondaryPoiSensor {
}
