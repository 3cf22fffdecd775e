/*
 * Sound whose position is re-read from a supplier every tick and which stops when the supplier
 * yields null or a non-finite point. The sub-level helpers build a supplier that maps a local
 * point through a Sable sub-level into world space, using the initial position while the sub-level
 * is not yet found. Looping is not left to the engine: getStream wraps the buffer in a
 * LiveLoopingAudioStream that reopens it while repeat is true, so update can switch repetition on
 * or off for a playing sound.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client sound whose world position is refreshed from a supplier on each tick.
 * With a sub-level position provider, the sound stays attached to its source
 * while the sub-level rotates or moves.
 */
public final class FollowingSoundInstance extends AbstractTickableSoundInstance {
    private Supplier<Vec3> position;
    /**
     * Read by the stream's loop check, which may run off the thread that calls update; volatile
     * makes changes visible there.
     */
    private volatile boolean repeat;

    public FollowingSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch,
                                  boolean looping, Vec3 initialPosition, Supplier<Vec3> position) {
        super(event, source, RandomSource.create());
        this.position = Objects.requireNonNull(position);
        update(volume, pitch, looping);
        delay = 0;
        updatePosition(Objects.requireNonNull(initialPosition));
    }

    /** Follows a live Sable sub-level, using the initial position for up to 20 ticks until it resolves. */
    public static FollowingSoundInstance onSubLevel(SoundEvent event, SoundSource source, float volume, float pitch,
                                                    boolean looping, ClientLevel level, UUID subLevelId,
                                                    Vec3 localPosition, Vec3 initialPosition) {
        return new FollowingSoundInstance(event, source, volume, pitch, looping, initialPosition,
                subLevelPosition(level, subLevelId, localPosition, initialPosition));
    }

    public void followSubLevel(ClientLevel level, UUID subLevelId, Vec3 localPosition, Vec3 initialPosition) {
        follow(initialPosition, subLevelPosition(level, subLevelId, localPosition, initialPosition));
    }

    /**
     * Swaps the position source and moves at once to the given point, so the sound does not sit at
     * its old place until the next tick.
     */
    public void follow(Vec3 initialPosition, Supplier<Vec3> position) {
        this.position = Objects.requireNonNull(position);
        updatePosition(Objects.requireNonNull(initialPosition));
    }

    public void update(float volume, float pitch, boolean looping) {
        // Non-finite inputs fall back to 1; other values are clamped, volume to 0–16 and pitch to
        // 0.01–4, e.g. pitch 10 becomes 4.
        this.volume = Float.isFinite(volume) ? Math.clamp(volume, 0f, 16f) : 1f;
        this.pitch = Float.isFinite(pitch) ? Math.clamp(pitch, 0.01f, 4f) : 1f;
        this.looping = looping;
        // repeat is what drives looping in the wrapped stream; the looping field is kept in step
        // with it.
        this.repeat = looping;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
        // Opens the stream non-looping and wraps it so the end of the buffer reopens the same path
        // while repeat is true; the engine's looping argument is not used.
        return loader.getStream(sound.getPath(), false)
                .thenApply(stream -> new LiveLoopingAudioStream(stream,
                        () -> loader.getStream(sound.getPath(), false), () -> repeat));
    }

    private static Supplier<Vec3> subLevelPosition(ClientLevel level, UUID subLevelId, Vec3 localPosition, Vec3 initialPosition) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(subLevelId);
        Objects.requireNonNull(localPosition);
        return new Supplier<>() {
            // resolved flips on the first successful lookup; after that, a missing sub-level stops
            // the sound at once rather than falling back.
            private boolean resolved;
            private int pendingTicks;

            @Override
            public Vec3 get() {
                if (Minecraft.getInstance().level != level) return null;
                SubLevel subLevel = SableLevelApi.subLevel(level, subLevelId);
                if (subLevel == null || subLevel.isRemoved()) {
                    // Before resolution the initial position is returned for up to 20 calls (one
                    // per tick), and the 21st returns null, which stops the sound.
                    return resolved || ++pendingTicks > 20 ? null : initialPosition;
                }
                resolved = true;
                // The local point is transformed by the sub-level into world space and then passed
                // through projectOut for the level.
                return SableTransformApi.projectOut(level, SableTransformApi.toWorldPosition(subLevel, localPosition));
            }
        };
    }

    @Override
    public void tick() {
        Vec3 next = position.get();
        // Null means the level changed or the sub-level is gone; either case, or a non-finite
        // coordinate, stops the sound.
        if (next == null || !Double.isFinite(next.x) || !Double.isFinite(next.y) || !Double.isFinite(next.z)) {
            stop();
            return;
        }
        updatePosition(next);
    }

    private void updatePosition(Vec3 next) {
        x = next.x;
        y = next.y;
        z = next.z;
    }
}
