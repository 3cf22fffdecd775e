// Stand-in for Minecraft: how one kind of synced entity value is sent, written from this project's calls; not the real API.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
