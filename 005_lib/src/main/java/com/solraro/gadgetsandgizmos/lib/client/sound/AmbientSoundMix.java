/*
 * Computes one volume for a sound from its zones: each zone fades with the listener's distance to
 * its box over its range, and the loudest result wins.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import java.util.Collection;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mixed-zone volume for ambient sound sources. */
public final class AmbientSoundMix {
    private AmbientSoundMix() {
    }

    public record Zone(AABB bounds, float range, float volume) {
    }

    /** Returns the loudest faded zone, not a summation of every nearby source. */
    public static float volume(Vec3 listener, Collection<Zone> zones) {
        float loudest = 0F;
        for (Zone zone : zones) {
            // Zones with non-finite, zero or negative range or volume are skipped; the sum catches
            // NaN or infinity in either value.
            if (!Float.isFinite(zone.range() + zone.volume()) || zone.range() <= 0F || zone.volume() <= 0F)
                continue;
            AABB b = zone.bounds();
            // Per-axis gap outside the box, zero when the listener is inside on that axis, giving
            // the distance to the box surface.
            double x = Math.max(Math.max(b.minX - listener.x, listener.x - b.maxX), 0D);
            double y = Math.max(Math.max(b.minY - listener.y, listener.y - b.maxY), 0D);
            double z = Math.max(Math.max(b.minZ - listener.z, listener.z - b.maxZ), 0D);
            double distance = Math.sqrt(x * x + y * y + z * z) / zone.range();
            double fade = Math.clamp(distance, 0D, 1D);
            // Smoothstep falloff: half the range away gives t 0.5, smoothstep 0.5 and fade 0.5;
            // inside the box fade is 1, and at or beyond the range it is 0.
            fade = 1D - fade * fade * (3D - 2D * fade);
            loudest = Math.max(loudest, (float) (zone.volume() * fade));
        }
        return loudest;
    }
}
