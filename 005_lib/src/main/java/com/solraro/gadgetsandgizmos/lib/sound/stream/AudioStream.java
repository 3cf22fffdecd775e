/*
 * One opened audio URL. poll hands out decoded frames in order; status reports the stream's state:
 * PLAYING while frames may still come, ENDED once the audio is over and every frame was read,
 * FAILED when decoding failed and no frame is left, CLOSED after close.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import java.util.Objects;
import java.util.UUID;

/** A decoding audio stream. */
public final class AudioStream implements AutoCloseable {
    /** What the stream holds: its title, URL, length (-1 for live audio) and whether it is live. */
    public record Info(String title, String url, long durationMillis, boolean live) {}

    public enum State { PLAYING, ENDED, FAILED, CLOSED }

    /** A snapshot of the stream: its state, info, the number of frames read so far and the error, if any. */
    public record Status(UUID id, State state, Info info, long framesRead, String error) {}

    private final UUID id = UUID.randomUUID();
    private final AudioDecoder.Source source;
    private final Runnable onClose;
    private long framesRead;
    private boolean closed;

    AudioStream(AudioDecoder.Source source, Runnable onClose) {
        this.source = Objects.requireNonNull(source);
        this.onClose = onClose;
    }

    public UUID id() {
        return id;
    }

    /** The next decoded frame, or null when none is ready or the stream is over. */
    public synchronized AudioFrame poll() {
        if (closed) return null;
        AudioFrame frame = source.poll();
        if (frame != null) framesRead++;
        return frame;
    }

    public synchronized Status status() {
        State state = closed ? State.CLOSED
                : !source.ended() ? State.PLAYING
                : source.error() != null ? State.FAILED : State.ENDED;
        return new Status(id, state, source.info(), framesRead, state == State.FAILED ? source.error() : null);
    }

    /** Stops decoding; closing twice closes once. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            source.close();
        } finally {
            onClose.run();
        }
    }
}
