/*
 * Turns a URL into a source of decoded frames. open blocks until the audio is found and playing
 * (or fails); close ends every source the decoder opened.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import java.net.URI;

/** A decoder of audio URLs into PCM frames. */
public interface AudioDecoder extends AutoCloseable {
    Source open(URI uri) throws Exception;

    @Override
    void close();

    /** Decoded frames of one URL, pulled as they become ready. */
    interface Source extends AutoCloseable {
        AudioStream.Info info();

        /** The next frame, or null when none is ready (yet, or any more). */
        AudioFrame poll();

        boolean ended();

        /** Why decoding failed, or null. */
        String error();

        @Override
        void close();
    }
}
