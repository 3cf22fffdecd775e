// Stand-in for Minecraft: marker of hostile mobs, written from this project's calls; not the real API.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
