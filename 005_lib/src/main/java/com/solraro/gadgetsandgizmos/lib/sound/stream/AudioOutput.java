/*
 * Where a playback sends its frames (a speaker, a wireless output). offer refuses a frame while the
 * output is full, and the playback offers it again later; finish flushes what is buffered at the
 * end of a stream.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

/** A sink of audio frames. */
public interface AudioOutput extends AutoCloseable {
    /** Whether the output still exists and takes frames. */
    boolean available();

    /** Takes the frame, or returns false when it cannot take it now. */
    boolean offer(AudioFrame frame);

    /** Flushes buffered audio; false when it cannot yet (finish is then called again). */
    boolean finish();

    @Override
    void close();
}
