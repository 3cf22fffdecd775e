/*
 * Receives raw PCM audio streamed from the server and plays each stream as a positional sound.
 * handle routes data, END and STOP payloads by stream id into a StreamSound and its
 * PcmStreamBuffer. The tick handler starts a sound once it has buffered enough or its stream has
 * ended, and it drops streams that went quiet, changed level or stopped playing. The sound engine
 * pulls samples from the buffer through the AudioStream returned by getStream.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.network.StreamingAudioPayload;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.sound.stream.PcmStreamBuffer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class StreamingAudioClient {
    private static final Map<UUID, StreamSound> ACTIVE = new HashMap<>();
    private static long tick;

    private StreamingAudioClient() {}

    public static void handle(StreamingAudioPayload payload) {
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        // Payloads for a dimension other than the current level's are ignored.
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        var sound = ACTIVE.get(payload.id());
        if (payload.action() == StreamingAudioPayload.Action.STOP) {
            if (sound != null) { sound.cancel(); ACTIVE.remove(payload.id()); }
            return;
        }
        if (payload.action() == StreamingAudioPayload.Action.END) {
            // END only marks the buffer finished; the sound is removed once it stops playing.
            if (sound != null) { sound.buffer.finish(); sound.ended = true; }
            return;
        }
        if (sound == null) {
            // At most 32 streams are tracked; data for a new stream beyond that is dropped.
            if (ACTIVE.size() >= 32) return;
            sound = new StreamSound(level, payload);
            ACTIVE.put(payload.id(), sound);
        }
        // Duplicate or out-of-order chunks are discarded; sequence starts at -1, so a first chunk
        // numbered 0 is accepted.
        if (payload.sequence() <= sound.sequence) return;
        sound.sequence = payload.sequence();
        sound.seen = tick;
        sound.latest = payload;
        // A buffer that refuses the chunk ends the whole stream.
        if (!sound.buffer.offer(payload.pcm())) { sound.cancel(); ACTIVE.remove(payload.id()); }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance(); tick++;
        ACTIVE.values().removeIf(sound -> {
            // Streams with no data for over 200 ticks, from a previous level, or that stopped
            // after starting are cancelled.
            if (sound.level != minecraft.level || tick - sound.seen > 200 || sound.started && !minecraft.getSoundManager().isActive(sound)) { sound.cancel(); return true; }
            // Start playback once enough audio is buffered, or the stream has ended
            if (!sound.started && (sound.buffer.available() >= 9600 || sound.ended)) { sound.started = true; minecraft.getSoundManager().play(sound); }
            return false;
        });
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    public static void clear() { ACTIVE.values().forEach(StreamSound::cancel); ACTIVE.clear(); }

    private static final class StreamSound extends AbstractTickableSoundInstance {
        final ClientLevel level; final PcmStreamBuffer buffer = new PcmStreamBuffer(100);
        StreamingAudioPayload latest; long sequence = -1; long seen = tick; boolean started, ended;
        /**
         * The harp event only gives the instance something to resolve; its audio is replaced by
         * the stream from getStream.
         */
        StreamSound(ClientLevel level, StreamingAudioPayload payload) { super(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.note_block.harp")), SoundSource.BLOCKS, RandomSource.create()); this.level = level; latest = payload; position(payload.world()); volume = payload.volume(); pitch = 1f; }
        void position(Vec3 pos) { x = pos.x; y = pos.y; z = pos.z; }
        void cancel() { stop(); buffer.close(); Minecraft.getInstance().getSoundManager().stop(this); }
        @Override public boolean canStartSilent() { return true; }
        /**
         * Forces streaming and sets the range to 16 blocks per unit of volume, at least 32: volume
         * 3 gives 48, volume 1 gives 32.
         */
        @Override public WeighedSoundEvents resolve(SoundManager manager) { var event = super.resolve(manager); if (sound != SoundManager.EMPTY_SOUND) sound = new Sound(sound.getLocation(), sound.getVolume(), sound.getPitch(), sound.getWeight(), sound.getType(), true, false, Math.max(32, (int) (latest.volume() * 16))); return event; }
        @Override public void tick() {
            if (Minecraft.getInstance().level != level) { cancel(); return; }
            var position = latest.world();
            // Scoped streams follow their local position through WorldSpaces each tick; if the
            // target level isn't found, the world position is used.
            if (latest.scope() != null) { var target = WorldSpaces.targetLevel(level, latest.scope()); if (target != null) position = WorldSpaces.toWorldPosition(target, BlockPos.containing(latest.local()), latest.local()); }
            position(position);
        }
        /**
         * Samples are 48 kHz 16-bit signed little-endian mono; a null read from the buffer is
         * passed through as null, and data is copied into a direct buffer flipped for reading.
         */
        @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean loop) { return CompletableFuture.completedFuture(new AudioStream() { @Override public AudioFormat getFormat() { return new AudioFormat(48000.0F, 16, 1, true, false); } @Override public ByteBuffer read(int bytes) { var pcm = buffer.read(bytes); return pcm == null ? null : ByteBuffer.allocateDirect(pcm.length).put(pcm).flip(); } @Override public void close() { buffer.close(); } }); }
    }
}
