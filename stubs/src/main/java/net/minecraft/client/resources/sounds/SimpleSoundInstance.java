// Stand-in for Minecraft client: a sound played once at a place (or in the UI), written from this project's calls; not the real API.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random, double x, double y,
            double z) {
        super(event, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        SimpleSoundInstance instance = new SimpleSoundInstance(event, SoundSource.MASTER, volume, pitch, RandomSource.create(), 0, 0, 0);
        instance.relative = true;
        instance.attenuation = Attenuation.NONE;
        return instance;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }
}
