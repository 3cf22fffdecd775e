/*
 * Plays music disc tracks for media sources on the client. Callers report each source's state,
 * position and global flag through observe, which merges reports into a MediaSourceBatch. tick
 * drains that batch once per unpaused tick, applies each report to its Entry, and drops entries
 * not reported for more than 3 ticks. apply decides whether a source is audible, restarts its
 * sound when its state or global mode changes, and retries failed or silently ended sounds with a
 * delay. TrackSound streams the track through PcmAudioStream, seeking to the elapsed position so
 * playback joins mid-track. Everything is reset when the client level changes.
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
     * One Entry per source UUID, each owning at most one TrackSound.
     */
    private final Map<UUID, Entry> sources = new HashMap<>();
    private final MediaSourceBatch observations = new MediaSourceBatch();
    private ClientLevel level;
    /**
     * The engine's own tick count, advanced only on unpaused ticks; seen, retry and started are
     * compared against it.
     */
    private long tick;

    /**
     * Reports are dropped when there is no level or player, an argument is null, or the position
     * is NaN or infinite.
     */
    public void observe(UUID source, MediaPlaybackState state, Vec3 pos, boolean global) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || source == null || state == null || pos == null || !Double.isFinite(pos.lengthSqr()))
            return;
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        observations.offer(source, state, pos, global, mc.player.position());
    }

    private void apply(UUID source, MediaSourceBatch.Source observation) {
        var mc = Minecraft.getInstance();
        var observed = observation.state();
        var pos = observation.pos();
        boolean global = observation.global();
        var entry = sources.computeIfAbsent(source, ignored -> new Entry());
        // An older revision never replaces a newer one; e.g. stored revision 5 and observed 4
        // keeps 5.
        if (entry.state != null && observed.revision() < entry.state.revision())
            observed = entry.state;
        entry.seen = tick;

        // Any difference in the state or the global mode counts as a change and restarts the sound
        // from the new elapsed position.
        boolean changed = !observed.equals(entry.state) || global != entry.global;
        entry.state = observed;
        entry.global = global;
        // Audible means playing, not finished at the current game time, and either global or
        // within 64 blocks (compared squared, 4096).
        boolean audible = observed.playing() && !observed.finished(level.getGameTime()) && (global || mc.player.position().distanceToSqr(pos) < 64.0D * 64.0D);
        if (changed || !audible)
            stop(entry);
        if (!audible) {
            // Setting retry to now lets the sound start on the first tick it becomes audible
            // again.
            entry.retry = tick;
            return;
        }

        if (entry.sound != null) {
            // Moved every tick so a moving source's sound follows it.
            entry.sound.position(pos);
            // A failed stream waits 100 ticks before retrying. A sound the manager no longer
            // reports active is retried on the next tick. The 20-tick grace keeps a sound that is
            // still starting from being treated as ended.
            if (entry.sound.failed || tick - entry.started >= 20L && !mc.getSoundManager().isActive(entry.sound)) {
                boolean failed = entry.sound.failed;
                stop(entry);
                entry.retry = tick + (failed ? 100 : 1);
            }
        }
        // A new sound starts only when none is playing and either the state changed or the retry
        // time was reached.
        if (entry.sound != null || !changed && tick < entry.retry)
            return;
        var track = MusicDiscCatalog.resolve(level.registryAccess(), observed.discId());
        // The retry time is set before the null check, so an unknown disc is looked up every 20
        // ticks rather than every tick.
        entry.retry = tick + 20L;
        if (track == null)
            return;
        entry.started = tick;
        entry.sound = new TrackSound(track, observed.elapsed(level.getGameTime()), pos, global);
        mc.getSoundManager().play(entry.sound);
    }

    public void tick() {
        var mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (level == null || mc.player == null || mc.isPaused())
            return;
        tick++;
        // Draining before the sweep gives entries reported this tick seen equal to tick, so they
        // survive it.
        observations.drain().forEach(this::apply);
        sources.entrySet().removeIf(entry -> {
            // An entry seen at tick 10 is kept through tick 13 and removed, with its sound
            // stopped, at tick 14.
            if (tick - entry.getValue().seen <= 3L)
                return false;
            stop(entry.getValue());
            return true;
        });
    }

    public void clear() {
        sources.values().forEach(this::stop);
        sources.clear();
        observations.clear();
        // Nulling level makes the next tick or observe adopt the current level afresh.
        level = null;
    }

    private void stop(Entry entry) {
        if (entry.sound == null)
            return;
        // Cancelling first flags the stream so a seek still in progress aborts instead of handing
        // a stream to a stopped sound.
        entry.sound.cancel();
        Minecraft.getInstance().getSoundManager().stop(entry.sound);
        entry.sound = null;
    }

    private static final class Entry {
        private MediaPlaybackState state;
        private TrackSound sound;
        private boolean global;
        private long seen;
        private long retry;
        private long started;
    }

    /**
     * Position is pushed in from apply, so tick does nothing. The volatile fields are shared
     * between the client thread and the IO pool that builds the stream.
     */
    private static final class TrackSound extends AbstractTickableSoundInstance {
        private final long offset;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile PcmAudioStream stream;

        private TrackSound(MusicDiscCatalog.Track track, long offset, Vec3 pos, boolean global) {
            super(track.sound(), SoundSource.RECORDS, RandomSource.create());
            this.offset = offset;
            // Global sounds are relative with no attenuation, so they play at full level wherever
            // the listener is.
            this.relative = global;
            this.volume = global ? 1.0F : 4.0F;
            this.attenuation = global ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            this.position(pos);
        }

        private void position(Vec3 pos) {
            // Relative sounds sit on the listener so they play centred.
            if (relative)
                pos = Vec3.ZERO;
            this.x = pos.x;
            this.y = pos.y;
            this.z = pos.z;
        }

        /**
         * Closes the stream on the IO pool rather than the caller's thread; a close failure is
         * ignored.
         */
        private void cancel() {
            cancelled = true;
            stop();
            var audioStream = stream;
            if (audioStream != null)
                CompletableFuture.runAsync(() -> {
                    try {
                        audioStream.close();
                    } catch (IOException ignored) {
                    }
                }, Util.nonCriticalIoPool());
        }

        @Override
        public void tick() {
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound manager start this instance even when it would begin silent.
            return true;
        }

        @Override
        public WeighedSoundEvents resolve(SoundManager manager) {
            var res = super.resolve(manager);
            if (sound != SoundManager.EMPTY_SOUND)
                // Force streaming without preload so the track is decoded through getStream.
                sound = new Sound(sound.getLocation(), sound.getVolume(), sound.getPitch(), sound.getWeight(), sound.getType(), true, false, sound.getAttenuationDistance());
            return res;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
            return buffers.getStream(sound.getPath(), false).thenApplyAsync(decoded -> {
                try {
                    // Positional sounds are downmixed to mono; only relative (global) ones may
                    // keep stereo.
                    var res = new PcmAudioStream(decoded, !relative);
                    stream = res;
                    // The seek checks cancelled between chunks, so a cancel during a long skip
                    // stops it early.
                    res.seekTicks(offset, () -> cancelled);
                    if (cancelled) {
                        res.close();
                        throw new IOException("Media source stopped");
                    }
                    return res;
                } catch (IOException | RuntimeException err) {
                    // If the wrapper was built, closing it also closes the decoded stream;
                    // otherwise the decoded stream is closed directly.
                    try {
                        if (stream != null)
                            stream.close();
                        else
                            decoded.close();
                    } catch (IOException ignored) {
                    }
                    throw new CompletionException(err);
                }
            }, Util.nonCriticalIoPool()).whenComplete((res, err) -> {
                // Errors after a cancel are expected and not reported. Other errors set failed,
                // which makes apply wait 100 ticks before retrying.
                if (err != null && !cancelled) {
                    failed = true;
                    LogUtils.getLogger().warn("Unable to stream music {}", getLocation(), err);
                }
            });
        }
    }
}
