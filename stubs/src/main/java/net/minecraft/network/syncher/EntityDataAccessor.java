// Stand-in for Minecraft: the key of one synced entity data value, written from this project's calls; not the real API.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
