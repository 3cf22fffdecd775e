/*
 * Plays one stream on its outputs. Each tick moves ready frames from the stream to the outputs
 * until an output refuses one (it is offered again on the next tick) or no frame is ready. When the
 * stream has ended and every frame was delivered, the outputs are finished and the playback closes.
 * A failed stream closes the playback with its error; so does an output that is no longer
 * available.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A stream feeding its outputs, pumped by tick. */
public final class AudioPlayback implements AutoCloseable {
    /** The most frames moved in one tick (a tick is 50 ms of game time; 20 ms frames). */
    private static final int FRAMES_PER_TICK = 8;
    private final AudioStream stream;
    private final List<AudioOutput> outputs;
    private AudioFrame pending;
    private final Set<AudioOutput> waiting = new HashSet<>();
    private String error;
    private boolean closed;

    public AudioPlayback(AudioStream stream, List<AudioOutput> outputs) {
        this.stream = Objects.requireNonNull(stream);
        this.outputs = List.copyOf(outputs);
        if (this.outputs.isEmpty()) throw new IllegalArgumentException("An audio playback needs an output");
    }

    public AudioStream stream() {
        return stream;
    }

    /** Why the playback stopped early, or null. */
    public String error() {
        return error;
    }

    public boolean closed() {
        return closed;
    }

    public void tick() {
        if (closed) return;
        if (outputs.stream().anyMatch(output -> !output.available())) {
            fail("Audio output is unavailable");
            return;
        }
        try {
            for (int moved = 0; moved < FRAMES_PER_TICK; moved++) {
                if (pending == null) {
                    pending = stream.poll();
                    if (pending == null) break;
                    waiting.clear();
                    waiting.addAll(outputs);
                }
                for (AudioOutput output : new ArrayList<>(waiting)) {
                    if (output.offer(pending)) waiting.remove(output);
                }
                if (!waiting.isEmpty()) return;
                pending = null;
            }
            if (pending != null) return;
            var status = stream.status();
            if (status.state() == AudioStream.State.FAILED) {
                fail(status.error());
            } else if (status.state() != AudioStream.State.PLAYING && outputs.stream().allMatch(AudioOutput::finish)) {
                close();
            }
        } catch (RuntimeException failure) {
            fail(failure.getMessage());
        }
    }

    private void fail(String message) {
        error = message == null ? "Audio playback failed" : message;
        close();
    }

    /** Closes the outputs (the stream stays open; its owner closes it). */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        pending = null;
        outputs.forEach(AudioOutput::close);
    }
}
