// Stand-in for Minecraft: a farmer's harvesting behaviour, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.behavior;

public class HarvestFarmland {
}
