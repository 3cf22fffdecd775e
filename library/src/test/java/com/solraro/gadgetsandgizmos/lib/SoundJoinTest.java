/*
 * Drives the client side of streaming audio and ambient loops through a host joined once as the
 * client, with the client level set to the overworld. Streaming payloads go in through deliver,
 * and a posted client tick turns buffered data into a playing sound whose stream the first test
 * then reads back. All tests share the static host and the one sound manager, so later tests stop
 * every sound before they start, and the ambient test clears the player it sets.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.network.StreamingAudioPayload;
import com.solraro.gadgetsandgizmos.lib.sound.AmbientSoundSources;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Streaming audio reaching the client through its payload, as the client joins the library. */
class SoundJoinTest {
    /**
     * Joined once for the class and shared by every test, so sound state carries over between
     * tests unless a test stops it.
     */
    private static Host host;

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.CLIENT);
        // Payloads naming this dimension are played; the stop test shows that a payload naming
        // another dimension is ignored.
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
    }

    private static void deliver(StreamingAudioPayload payload) {
        host.deliver(payload, null);
    }

    private static StreamingAudioPayload payload(UUID id, long sequence, StreamingAudioPayload.Action action, byte[] pcm) {
        // Fixes the dimension to the overworld and the fifth argument to (1, 2, 3), which the
        // first test reads back as the sound's x; only id, sequence, action and bytes vary.
        return new StreamingAudioPayload(id, Level.OVERWORLD.location(), null, Vec3.ZERO, new Vec3(1, 2, 3), 1.0F, sequence, action, pcm);
    }

    @Test
    void playsAStreamOnceBufferedAndHandsItsPcmToTheSoundEngineUntilTheEnd() throws Exception {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        UUID id = UUID.randomUUID();
        byte[] pcm = new byte[9600];
        // Bytes count 0, 1, 2 and wrap at 256, so the read-back comparison catches any offset or
        // reordering.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        deliver(payload(id, 0, StreamingAudioPayload.Action.DATA, pcm));
        // A repeated sequence number is dropped.
        deliver(payload(id, 0, StreamingAudioPayload.Action.DATA, new byte[9600]));
        // Nothing plays until a client tick runs; that tick starts exactly one sound for the
        // buffered stream.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        List<SoundInstance> playing = sounds.getPlaying();
        assertEquals(1, playing.size());
        SoundInstance sound = playing.getFirst();
        // x comes from the payload's position (1, 2, 3), not from the Vec3.ZERO argument before
        // it.
        assertEquals(1.0, sound.getX());
        // END arrives after the sound has started, so the stream read below ends once its buffered
        // bytes are drained.
        deliver(payload(id, 1, StreamingAudioPayload.Action.END, new byte[0]));
        AudioStream stream = sound.getStream(new SoundBufferLibrary(), SoundManager.EMPTY_SOUND, false).join();
        assertEquals(48_000f, stream.getFormat().getSampleRate());
        // Asking for 9600 bytes returns only the first 3840.
        ByteBuffer read = stream.read(9600);
        byte[] bytes = new byte[read.remaining()];
        read.get(bytes);
        assertArrayEquals(java.util.Arrays.copyOf(pcm, 3840), bytes);
        // At 3840 bytes per read the 9600 buffered bytes drain as 3840, 3840 and 1920; the fourth
        // read returns null because END closed the stream instead of leaving it waiting for more.
        stream.read(9600);
        stream.read(9600);
        assertNull(stream.read(9600));
    }

    @Test
    void stopEndsTheStreamAndOtherDimensionsAreIgnored() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // Clears whatever the previous test left playing on the shared sound manager.
        sounds.stop();
        UUID id = UUID.randomUUID();
        // Same id as the next payload, but for the nether while the client level is the overworld.
        deliver(new StreamingAudioPayload(id, Level.NETHER.location(), null, Vec3.ZERO, Vec3.ZERO, 1.0F, 0,
            StreamingAudioPayload.Action.DATA, new byte[9600]));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(sounds.getPlaying().isEmpty());
        // Sequence 0 is accepted here, so the ignored nether payload did not use up that sequence
        // number for this id.
        deliver(payload(id, 0, StreamingAudioPayload.Action.DATA, new byte[9600]));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(1, sounds.getPlaying().size());
        // STOP takes effect on delivery: the sound is gone without another tick.
        deliver(payload(id, 1, StreamingAudioPayload.Action.STOP, new byte[0]));
        assertTrue(sounds.getPlaying().isEmpty());
    }

    /** The client bootstrap ticks the ambient mixer on each client tick; the sound engine then starts its loop. */
    @Test
    void aTrackedAmbientSourceStartsItsLoopAfterClientTicks() {
        Minecraft mc = Minecraft.getInstance();
        SoundManager sounds = mc.getSoundManager();
        // Starts from silence so the single playing sound can only be the ambient loop.
        sounds.stop();
        Hum hum = new Hum(BlockPos.ZERO);
        mc.level.setBlockEntity(hum);
        // The source is both placed in the client level and tracked before any tick runs.
        AmbientSoundSources.track(hum);
        // A player is set for the listener; the finally block clears it so later tests see no
        // player.
        mc.player = new LocalPlayer(mc.level, "Alex");
        try {
            // Order matters: the client tick lets the mixer pick up the source, and only the sound
            // manager's own tick then starts the loop.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            sounds.tick();
            List<SoundInstance> playing = sounds.getPlaying();
            assertEquals(1, playing.size());
            SoundInstance loop = playing.getFirst();
            assertSame(SoundSource.AMBIENT, loop.getSource());
            assertTrue(loop.isLooping());
            // The listener stands inside the source's box, so the loop fades in from its silent start.
            assertTrue(loop.getVolume() > 0.001F, "volume " + loop.getVolume());
        } finally {
            mc.player = null;
            sounds.stop();
        }
    }

    /** A block entity humming one ambient sound over its own block. */
    private static final class Hum extends BlockEntity implements AmbientSoundSources.Source {
        /**
         * The factory returns null; Hum is constructed directly, and the type only needs to accept
         * stone, the state its constructor passes.
         */
        private static final BlockEntityType<Hum> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
        private static final SoundEvent SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("gadgetsngizmostest", "hum"));

        Hum(BlockPos pos) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public AmbientSoundSources.Snapshot ambientSoundSnapshot() {
            // Built fresh on each call from the block position: one position and a one-block box,
            // both at this block.
            return new AmbientSoundSources.Snapshot(SOUND, List.of(getBlockPos()), new AABB(getBlockPos()), 16.0F, 1.0F);
        }
    }
}
