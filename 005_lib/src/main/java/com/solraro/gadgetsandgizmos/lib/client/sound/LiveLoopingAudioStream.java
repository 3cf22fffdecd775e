/*
 * Wraps an audio stream so that reaching its end while the looping flag is true closes it, reopens
 * the same sound through the supplied factory and keeps reading. This gives a loop whose
 * repetition can be switched off mid-play; when the flag is false the empty buffer passes through
 * and playback ends.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Reopens the same sound buffer at its natural end while looping is
 * requested.
 */
public final class LiveLoopingAudioStream implements AudioStream {
    private final Supplier<CompletableFuture<AudioStream>> reopen;
    private final BooleanSupplier looping;
    /**
     * Replaced on each loop; getFormat and close always act on the current stream.
     */
    private AudioStream stream;

    public LiveLoopingAudioStream(
            AudioStream stream,
            Supplier<CompletableFuture<AudioStream>> reopen,
            BooleanSupplier looping) {
        this.stream = stream;
        this.reopen = reopen;
        this.looping = looping;
    }

    @Override
    public AudioFormat getFormat() {
        return this.stream.getFormat();
    }

    @Override
    public ByteBuffer read(int maximumBytes) throws IOException {
        ByteBuffer output = this.stream.read(maximumBytes);
        // An empty buffer marks the end, and the flag is checked only here, so turning it off lets
        // the current pass finish.
        if (!output.hasRemaining() && this.looping.getAsBoolean()) {
            this.stream.close();
            try {
                // join blocks the reading thread until the new stream opens; a failed open
                // surfaces as an IOException carrying the original cause.
                this.stream = this.reopen.get().join();
            } catch (CompletionException error) {
                throw new IOException(
                        "Unable to repeat audio stream",
                        error.getCause());
            }
            // The fresh stream is read in the same call so the caller gets data instead of an end
            // marker.
            output = this.stream.read(maximumBytes);
        }
        return output;
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }
}
