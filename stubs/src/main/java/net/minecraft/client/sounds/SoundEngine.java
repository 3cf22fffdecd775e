// Stand-in for Minecraft client: plays sound instances on channels, written from this project's calls; not the real API.
package net.minecraft.client.sounds;

public class SoundEngine {
    private final java.util.Map<net.minecraft.client.resources.sounds.SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new java.util.HashMap<>();

    /** Updates the playing sounds once per tick while the game runs. */
    public void tickNonPaused() {
    }
}
