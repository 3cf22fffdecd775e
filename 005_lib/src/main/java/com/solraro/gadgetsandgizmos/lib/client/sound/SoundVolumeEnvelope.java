/*
 * Smooths a volume toward a target by a fraction per update, using separate rise and fall rates.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

public final class SoundVolumeEnvelope {
    private float volume;

    public float volume() { return volume; }

    public float update(float target, float rise, float fall) {
        target = Float.isFinite(target) ? Math.max(0f, target) : 0f;
        var response = Math.clamp(target > volume ? rise : fall, 0f, 1f);
        volume += (target - volume) * response;
        // Snaps a fading tail to exactly zero.
        if (target == 0f && volume < 0.001f) volume = 0f;
        return volume;
    }
}
