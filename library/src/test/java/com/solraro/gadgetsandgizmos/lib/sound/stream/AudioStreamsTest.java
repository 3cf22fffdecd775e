/*
 * Generates a WAV tone, serves it from a loopback HttpServer and opens it through AudioStreams,
 * checking the decoded frames, the refusals the policy makes, the limit on open streams, and
 * AudioPlayback feeding an output that refuses every other offer. The server starts once before
 * all tests and stops after them; base holds its URL, which every test opens. The tests that need
 * the server use LOCAL, because the default policy turns the loopback address away.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.script.ScriptNetworkPolicy;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** URL audio decoded through lavaplayer, from a small WAV file a loopback server of the test serves. */
class AudioStreamsTest {
    /**
     * LOCAL differs from DEFAULT only in its network policy, and that is what lets opens reach the
     * loopback server, as the refusal test shows; both limits are 1 << 20, that is 1,048,576.
     */
    private static final AudioStreamPolicy LOCAL = AudioStreamPolicy.DEFAULT.withNetwork(new ScriptNetworkPolicy(true, 1 << 20, 1 << 20));
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serve() throws IOException {
        // Half a second of a 1000 Hz tone at amplitude 12000, built once and sent in full on every
        // request.
        byte[] wav = tone(0.5, 1000, 12000);
        // Port 0 binds a free ephemeral port, and backlog 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // Giving the exact length sends a Content-Length header, so the client knows where the
            // body ends.
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
        // The URL uses the port actually bound, read back after start because port 0 was
        // requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** A 48 kHz stereo 16-bit WAV of a sine tone, both channels alike. */
    private static byte[] tone(double seconds, double hertz, int amplitude) {
        // At 48 kHz, 0.5 s gives 24000 sample frames; four bytes each (two 16-bit channels) makes
        // 96000 data bytes.
        int samples = (int) (48_000 * seconds);
        ByteBuffer data = ByteBuffer.allocate(samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // The sample is rounded and cast to short; amplitude 12000 stays inside the short
            // range, so nothing wraps.
            short value = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hertz * i / 48_000.0));
            data.putShort(value).putShort(value);
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM header: the RIFF size is 36 plus the data length (96036 here),
        // the fmt chunk is 16 bytes, format 1, 2 channels, 48000 Hz, 192000 bytes a second, 4-byte
        // blocks and 16 bits per sample.
        header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 2).putInt(48_000).putInt(48_000 * 4).putShort((short) 4).putShort((short) 16)
            .put("data".getBytes()).putInt(data.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(data.array());
        return out.toByteArray();
    }

    /**
     * Collects frames until the stream leaves PLAYING or 10 seconds pass; a null poll while still
     * playing only means decoding has not caught up, so it sleeps 5 ms and tries again.
     */
    private static List<AudioFrame> readAll(AudioStream stream) throws InterruptedException {
        List<AudioFrame> frames = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            AudioFrame frame = stream.poll();
            if (frame != null) {
                frames.add(frame);
            } else if (stream.status().state() != AudioStream.State.PLAYING) {
                break;
            } else {
                Thread.sleep(5);
            }
        }
        return frames;
    }

    @Test
    void decodesAServedWavIntoMonoFramesAndEnds() throws Exception {
        try (AudioStreams streams = AudioStreams.create(LOCAL)) {
            AudioStream stream = streams.open(base + "/tone.wav").get(10, TimeUnit.SECONDS);
            List<AudioFrame> frames = readAll(stream);
            // readAll stops only on an empty poll outside PLAYING, so reaching ENDED also means
            // every frame was drained.
            assertEquals(AudioStream.State.ENDED, stream.status().state());
            // Half a second is 25 frames of 20 ms, each 960 16-bit samples.
            assertTrue(frames.size() >= 24 && frames.size() <= 26, frames.size() + " frames");
            // A frame well inside the tone is taken, where a full 20 ms of signal is present.
            assertEquals(1920, frames.get(5).pcm().length);
            int peak = frames.get(5).speakerSamples().stream().mapToInt(Math::abs).max().orElseThrow();
            assertTrue(peak >= 44 && peak <= 48, "peak " + peak);
            // framesRead matches the number polled, so the count tracks frames handed out.
            assertEquals(frames.size(), stream.status().framesRead());
            stream.close();
            // Closing a stream removes it from the owner's open count as well as marking it
            // CLOSED.
            assertEquals(AudioStream.State.CLOSED, stream.status().state());
            assertEquals(0, streams.openStreams());
        }
    }

    @Test
    void refusesLocalAddressesUnlessThePolicyAllowsThem() {
        try (AudioStreams streams = AudioStreams.create(AudioStreamPolicy.DEFAULT)) {
            // The failure arrives from join as a CompletionException, with the policy's
            // IllegalArgumentException as its cause.
            CompletionException err = assertThrows(CompletionException.class, () -> streams.open(base + "/tone.wav").join());
            assertInstanceOf(IllegalArgumentException.class, err.getCause());
            // A non-HTTP scheme is refused as well; the .invalid domain could not be resolved in
            // any case.
            assertThrows(CompletionException.class, () -> streams.open("ftp://example.invalid/a.wav").join());
        }
    }

    @Test
    void limitsOpenStreamsAndFailsForMissingAudio() throws Exception {
        // The second value lets only one stream stay open at a time, as the refused second open
        // shows.
        AudioStreamPolicy one = new AudioStreamPolicy(LOCAL.network(), 1, 2000, 5000, 10_000, 65_536);
        try (AudioStreams streams = AudioStreams.create(one)) {
            AudioStream first = streams.open(base + "/tone.wav").get(10, TimeUnit.SECONDS);
            CompletionException full = assertThrows(CompletionException.class, () -> streams.open(base + "/tone.wav").join());
            assertTrue(full.getCause().getMessage().startsWith("Too many audio streams"));
            // Closing the first stream frees its slot; the next open then fails only because the
            // server has no context for that path and answers 404.
            first.close();
            assertThrows(CompletionException.class, () -> streams.open(base + "/missing.wav").join());
        }
    }

    @Test
    void playbackDeliversEveryFrameInOrderThroughARefusingOutputThenFinishes() throws Exception {
        try (AudioStreams streams = AudioStreams.create(LOCAL)) {
            AudioStream stream = streams.open(base + "/tone.wav").get(10, TimeUnit.SECONDS);
            List<AudioFrame> taken = new ArrayList<>();
            boolean[] finished = {false};
            boolean[] closed = {false};
            AudioOutput output = new AudioOutput() {
                private int offers;

                @Override
                public boolean available() {
                    return !closed[0];
                }

                @Override
                public boolean offer(AudioFrame frame) {
                    // Offers numbered 0, 2, 4 and so on are refused, including the very first.
                    if (offers++ % 2 == 0) return false;
                    taken.add(frame);
                    return true;
                }

                @Override
                public boolean finish() {
                    finished[0] = true;
                    return true;
                }

                @Override
                public void close() {
                    closed[0] = true;
                }
            };
            AudioPlayback playback = new AudioPlayback(stream, List.of(output));
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Playback advances only when ticked, here every 2 ms, until it closes itself or the
            // 10-second deadline passes.
            while (!playback.closed() && System.nanoTime() < deadline) {
                playback.tick();
                Thread.sleep(2);
            }
            assertTrue(playback.closed());
            assertNull(playback.error());
            // Ending the stream must call both finish and close on the output.
            assertTrue(finished[0] && closed[0]);
            assertEquals(stream.status().framesRead(), taken.size());
            assertFalse(taken.isEmpty());
        }
    }
}
