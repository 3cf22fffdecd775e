/*
 * Plays music-disc tracks for reported media sources. It keeps one streamed sound per source id
 * and starts that sound at the elapsed position of the source's playback state. observe queues
 * reports for the current client level, and tick drains them once per unpaused client tick through
 * apply, which starts, moves, re-gains, restarts or stops each source's TrackSound. Sources
 * unreported for more than three ticks, and all sources on a level change, are stopped and
 * dropped. A TrackSound decodes and seeks on an IO pool thread and reports failure through a
 * volatile flag that apply reads on a later tick.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;
import com.solraro.gadgetsandgizmos.lib.media.MusicDiscCatalog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class MediaPlaybackEngine {
    /**
     * Squared to compare with distanceToSqr: positional sources play only while the player is
     * within 64 blocks.
     */
    private static final double CREATE_FADE_DISTANCE_SQR = 64.0 * 64.0;
    private static final long FAILED_RETRY_TICKS = 100;
    /**
     * Ticks a started sound has to become active before apply treats it as dead; also the wait
     * after each start attempt.
     */
    private static final long STARTUP_GRACE_TICKS = 20;
    /**
     * Base volume of positional sounds; gain scales it, so a state volume of 0.5 gives 2.0.
     */
    private static final double VANILLA_SOUND_SCALE = 4.0;

    private final Map<UUID, Entry> sources = new HashMap<>();
    private final MediaSourceBatch observations = new MediaSourceBatch();
    private ClientLevel level;
    private long tick;

    public void observe(UUID id, MediaPlaybackState state, Vec3 pos, boolean relative) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || id == null || state == null || pos == null || !Double.isFinite(pos.lengthSqr())) return;
        // A new client level invalidates every source, so all queued and playing state is
        // discarded before queuing.
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        observations.offer(id, state, pos, relative, mc.player.position());
    }

    private void apply(UUID id, MediaSourceBatch.Source source) {
        var mc = Minecraft.getInstance();
        var state = source.state();
        var pos = source.pos();
        var relative = source.global();
        var entry = sources.computeIfAbsent(id, ignored -> new Entry());
        // An older revision never replaces a newer stored state.
        if (entry.state != null && state.revision() < entry.state.revision()) state = entry.state;
        entry.seen = tick;
        // Switching relative mode needs a new TrackSound, since attenuation and base volume are
        // fixed when it is built.
        var changed = !state.sameTimeline(entry.state) || relative != entry.relative;
        entry.state = state;
        entry.relative = relative;
        var audible = state.playing() && !state.finished(level.getGameTime())
                && (relative || mc.player.position().distanceToSqr(pos) < CREATE_FADE_DISTANCE_SQR);
        if (changed || !audible) stop(entry);
        if (!audible) {
            // Retry set to now lets the sound start on the first tick it is audible again.
            entry.retry = tick;
            return;
        }
        if (entry.sound != null) {
            entry.sound.position(pos);
            entry.sound.gain(state.volume());
            // A failed stream waits 100 ticks before retrying; a sound that went inactive after
            // its grace period restarts on the next tick.
            if (entry.sound.failed || tick - entry.started >= STARTUP_GRACE_TICKS && !mc.getSoundManager().isActive(entry.sound)) {
                var failed = entry.sound.failed;
                stop(entry);
                entry.retry = tick + (failed ? FAILED_RETRY_TICKS : 1);
            }
        }
        if (entry.sound == null && (changed || tick >= entry.retry)) {
            var track = MusicDiscCatalog.resolve(level.registryAccess(), state.discId());
            // Set before the lookup, so an unresolvable disc is retried every 20 ticks rather than
            // every tick.
            entry.retry = tick + STARTUP_GRACE_TICKS;
            if (track == null) return;
            entry.started = tick;
            entry.sound = new TrackSound(track, state.elapsed(level.getGameTime()), pos, relative);
            entry.sound.gain(state.volume());
            mc.getSoundManager().play(entry.sound);
        }
    }

    public void tick() {
        var mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (level == null || mc.player == null || mc.isPaused()) return;
        tick++;
        observations.drain().forEach(this::apply);
        // A source last seen at tick 10 survives through tick 13 and is stopped and removed at
        // tick 14.
        sources.entrySet().removeIf(entry -> {
            if (tick - entry.getValue().seen <= 3) return false;
            stop(entry.getValue());
            return true;
        });
    }

    public void clear() {
        sources.values().forEach(this::stop);
        sources.clear();
        observations.clear();
        level = null;
    }

    private void stop(Entry entry) {
        if (entry.sound == null) return;
        entry.sound.cancel();
        Minecraft.getInstance().getSoundManager().stop(entry.sound);
        entry.sound = null;
    }

    private static final class Entry {
        private MediaPlaybackState state;
        private TrackSound sound;
        private boolean relative;
        private long seen;
        private long retry;
        private long started;
    }

    private static final class TrackSound extends AbstractTickableSoundInstance {
        private final long offset;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile PcmAudioStream stream;

        private TrackSound(MusicDiscCatalog.Track track, long offset, Vec3 pos, boolean relative) {
            super(track.sound(), SoundSource.RECORDS, RandomSource.create());
            this.offset = offset;
            this.relative = relative;
            volume = relative ? 1.0F : (float) VANILLA_SOUND_SCALE;
            attenuation = relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            position(pos);
        }

        private void position(Vec3 pos) {
            // Relative sounds sit on the listener so they play centred.
            if (relative) pos = Vec3.ZERO;
            x = pos.x;
            y = pos.y;
            z = pos.z;
        }

        private void gain(float value) { volume = (relative ? 1.0F : (float) VANILLA_SOUND_SCALE) * value; }

        private void cancel() {
            cancelled = true;
            stop();
            var active = stream;
            // Closed on an IO pool thread so the caller doesn't block on it.
            if (active != null) CompletableFuture.runAsync(() -> {
                try {
                    active.close();
                } catch (IOException ignored) {
                }
            }, Util.nonCriticalIoPool());
        }

        @Override public void tick() {}
        @Override public boolean canStartSilent() { return true; }

        @Override
        public WeighedSoundEvents resolve(SoundManager manager) {
            var result = super.resolve(manager);
            // Copies the resolved Sound with streaming on and preloading off, so the engine asks
            // getStream for its audio.
            if (sound != SoundManager.EMPTY_SOUND) sound = new Sound(sound.getLocation(), sound.getVolume(), sound.getPitch(), sound.getWeight(), sound.getType(), true, false, sound.getAttenuationDistance());
            return result;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
            return buffers.getStream(sound.getPath(), false).<AudioStream>thenApplyAsync(decoded -> {
                try {
                    var audio = new PcmAudioStream(decoded, !relative);
                    stream = audio;
                    // The cancelled supplier lets a cancel during the seek cut it short.
                    audio.seekTicks(offset, () -> cancelled);
                    // A cancel that landed after the seek is caught here, so a stopped source
                    // never starts.
                    if (cancelled) {
                        audio.close();
                        throw new IOException("Media source stopped");
                    }
                    return audio;
                } catch (IOException | RuntimeException err) {
                    try {
                        if (stream != null) stream.close();
                        else decoded.close();
                    } catch (IOException ignored) {
                    }
                    throw new CompletionException(err);
                }
            }, Util.nonCriticalIoPool()).whenComplete((result, err) -> {
                // Errors from cancellation are expected; any other sets failed, which apply turns
                // into a retry delay.
                if (err != null && !cancelled) {
                    failed = true;
                    LogUtils.getLogger().warn("Unable to stream music {}", getLocation(), err);
                }
            });
        }
    }
}
