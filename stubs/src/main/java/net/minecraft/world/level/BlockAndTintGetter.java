// Stand-in for Minecraft: block access with tint data (for rendering), here just block access, written from this project's calls; not the real API.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
