// Stand-in for Minecraft: the behaviour of two villagers making a baby, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.behavior;

public class VillagerMakeLove {
}
