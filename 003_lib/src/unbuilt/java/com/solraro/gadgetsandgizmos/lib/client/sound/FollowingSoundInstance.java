/*
 * Plays a client sound whose world position is re-read every tick from a supplier, and stops
 * itself as soon as that supplier yields null or a non-finite coordinate. The onSubLevel factory
 * builds such a supplier for a point fixed on a Sable sub-level: it converts the local position to
 * world space each tick and projects it out. While the sub-level has never been found, it keeps
 * the initial position for up to 20 ticks before giving up.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client-only sound whose world position is queried from a moving source. */
public final class FollowingSoundInstance extends AbstractTickableSoundInstance {
    private final Supplier<Vec3> position;

    public FollowingSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean looping, Vec3 initialPosition, Supplier<Vec3> position) {
        super(sound, source, RandomSource.create());
        // Required up front because tick calls the supplier on every tick with no null check of
        // its own.
        this.position = Objects.requireNonNull(position);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        // A zero delay lets a looping sound repeat without a gap.
        this.delay = 0;
        // Seeds the coordinates so the sound starts in the right place before the first tick runs.
        updatePosition(Objects.requireNonNull(initialPosition));
    }

    public static FollowingSoundInstance onSubLevel(SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean looping, ClientLevel level, UUID subLevelId, Vec3 localPosition, Vec3 initialPosition) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(subLevelId);
        Objects.requireNonNull(localPosition);
        return new FollowingSoundInstance(sound, source, volume, pitch, looping, initialPosition, new Supplier<>() {
            private boolean resolved;
            private int pendingTicks;

            @Override
            public Vec3 get() {
                // A level switch or disconnect makes the captured level stale, and the null result
                // stops the sound.
                if (Minecraft.getInstance().level != level) return null;
                SubLevel subLevel = SableLevelApi.subLevel(level, subLevelId);
                if (subLevel == null || subLevel.isRemoved()) {
                    // Before the first successful lookup, calls 1 to 20 return the initial
                    // position and the 21st returns null. Once resolved, a missing or removed
                    // sub-level stops the sound at once.
                    return resolved || ++pendingTicks > 20 ? null : initialPosition;
                }
                resolved = true;
                return SableTransformApi.projectOut(level, SableTransformApi.toWorldPosition(subLevel, localPosition));
            }
        });
    }

    @Override
    public void tick() {
        Vec3 next = position.get();
        // NaN or infinite coordinates are treated like a lost source rather than passed on to the
        // sound engine.
        if (next == null || !Double.isFinite(next.x)
                || !Double.isFinite(next.y)
                || !Double.isFinite(next.z)) {
            stop();
            return;
        }
        updatePosition(next);
    }

    private void updatePosition(Vec3 pos) {
        x = pos.x;
        y = pos.y;
        z = pos.z;
    }
}
