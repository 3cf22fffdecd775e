// Stand-in for Minecraft client: one sound file of a sound event, with its settings, written from this project's calls; not the real API.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload,
            int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The file: sounds/&lt;path&gt;.ogg in the location's namespace. */
    public ResourceLocation getPath() {
        return location.withPath("sounds/" + location.getPath() + ".ogg");
    }

    /**
     * This stub gives volume and pitch as fixed floats, while in Minecraft they are sampled values
     * drawn each time the sound plays.
     */
    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type { FILE, SOUND_EVENT }
}
