/*
 * Looping tickable sound whose volume eases toward a supplied target through a SoundVolumeEnvelope
 * and whose position follows a supplier. Each tick it refreshes the position, stopping on null or
 * non-finite values, then steps the envelope. requestStop fades the sound to silence,
 * stopImmediately cuts it off, and the sound stops by itself once both target and volume are zero.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class FadingLoopSoundInstance extends AbstractTickableSoundInstance {
    private final Supplier<Vec3> position;
    private final DoubleSupplier targetVolume;
    private final SoundVolumeEnvelope envelope = new SoundVolumeEnvelope();
    private boolean released;

    public FadingLoopSoundInstance(SoundEvent sound, SoundSource source, float pitch,
            Supplier<Vec3> position, DoubleSupplier targetVolume) {
        super(sound, source, RandomSource.create());
        this.position = position;
        this.targetVolume = targetVolume;
        this.pitch = pitch;
        looping = true;
        delay = 0;
        // Starts just above zero; canStartSilent lets it begin inaudible and fade in from there.
        volume = 0.001F;
        updatePosition();
    }

    private boolean updatePosition() {
        Vec3 pos = position.get();
        if (pos == null || !Double.isFinite(pos.x + pos.y + pos.z)) {
            stop();
            return false;
        }
        x = pos.x;
        y = pos.y;
        z = pos.z;
        return true;
    }

    @Override
    public void tick() {
        if (!updatePosition())
            return;
        // After requestStop the target is forced to zero so the envelope fades out; a non-finite
        // target is treated the same way.
        float target = released ? 0F : (float) this.targetVolume.getAsDouble();
        if (!Float.isFinite(target))
            target = 0F;
        volume = envelope.update(target, 0.18F, 0.12F);
        // Stops only once fully faded, so a zero target alone does not cut the sound short.
        if (target <= 0F && volume == 0F)
            stop();
    }

    public void requestStop() {
        released = true;
    }

    public void stopImmediately() {
        stop();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
