/*
 * An engine that opens audio URLs under a policy. open checks the URL against the network policy
 * and the stream limit at once, then decodes on a background thread; the future completes with
 * the stream, or fails with the reason. A closed stream frees its place; close ends the engine,
 * its open streams and the decoder.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Opens URL audio streams through a decoder, within the policy's limits. */
public final class AudioStreams implements AutoCloseable {
    private final AudioDecoder decoder;
    private final AudioStreamPolicy policy;
    private final ExecutorService loader;
    private final Set<AudioStream> open = new HashSet<>();
    private int opening;
    private boolean closed;

    public AudioStreams(AudioDecoder decoder, AudioStreamPolicy policy) {
        this.decoder = Objects.requireNonNull(decoder);
        this.policy = Objects.requireNonNull(policy);
        this.loader = Executors.newFixedThreadPool(policy.maxStreams(), runnable -> {
            Thread thread = new Thread(runnable, "gadgetsngizmos-audio-loader");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** An engine decoding through lavaplayer under the policy. */
    public static AudioStreams create(AudioStreamPolicy policy) {
        return new AudioStreams(new LavaAudioDecoder(policy), policy);
    }

    /** Opens the URL; the future fails for a refused URL, a full engine, a closed engine or audio that cannot be decoded. */
    public CompletableFuture<AudioStream> open(String url) {
        URI uri;
        try {
            uri = URI.create(url);
            policy.network().validate(uri, false);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        synchronized (this) {
            if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Audio streams are closed"));
            if (open.size() + opening >= policy.maxStreams())
                return CompletableFuture.failedFuture(new IllegalStateException("Too many audio streams; at most " + policy.maxStreams()));
            opening++;
        }
        return CompletableFuture.supplyAsync(() -> {
            AudioDecoder.Source source;
            try {
                source = decoder.open(uri);
            } catch (Exception error) {
                throw new CompletionException(error);
            } finally {
                synchronized (this) {
                    opening--;
                }
            }
            AudioStream[] stream = new AudioStream[1];
            stream[0] = new AudioStream(source, () -> {
                synchronized (this) {
                    open.remove(stream[0]);
                }
            });
            synchronized (this) {
                if (closed) {
                    stream[0].close();
                    throw new CompletionException(new IllegalStateException("Audio streams are closed"));
                }
                open.add(stream[0]);
            }
            return stream[0];
        }, loader);
    }

    /** The streams open now. */
    public synchronized int openStreams() {
        return open.size();
    }

    @Override
    public void close() {
        List<AudioStream> streams;
        synchronized (this) {
            if (closed) return;
            closed = true;
            streams = List.copyOf(open);
        }
        streams.forEach(AudioStream::close);
        loader.shutdownNow();
        decoder.close();
    }
}
