/*
 * Limits of URL audio streaming: which addresses may be fetched (the scripting network policy), how
 * many streams may be open at once, how much decoded audio is buffered ahead, the connect and read
 * timeouts, and the largest playlist file read.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import com.solraro.gadgetsandgizmos.lib.script.ScriptNetworkPolicy;

import java.util.Objects;

/** The network policy and limits of an audio stream engine. */
public record AudioStreamPolicy(ScriptNetworkPolicy network, int maxStreams, int bufferMillis, int connectTimeoutMillis,
        int readTimeoutMillis, int playlistLimitBytes) {
    public static final AudioStreamPolicy DEFAULT = new AudioStreamPolicy(ScriptNetworkPolicy.DEFAULT, 4, 2000, 5000, 10_000, 65_536);

    public AudioStreamPolicy {
        Objects.requireNonNull(network);
        if (maxStreams < 1 || bufferMillis < 100 || connectTimeoutMillis < 1 || readTimeoutMillis < 1 || playlistLimitBytes < 16)
            throw new IllegalArgumentException("Audio stream limits must be positive");
    }

    /** The same limits under another network policy. */
    public AudioStreamPolicy withNetwork(ScriptNetworkPolicy next) {
        return new AudioStreamPolicy(next, maxStreams, bufferMillis, connectTimeoutMillis, readTimeoutMillis, playlistLimitBytes);
    }
}
