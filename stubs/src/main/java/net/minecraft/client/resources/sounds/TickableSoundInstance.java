// Stand-in for Minecraft client: a sound that updates itself each tick, written from this project's calls; not the real API.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
