// Stand-in for Minecraft: a level that can be written on the server, written from this project's calls; not the real API.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
