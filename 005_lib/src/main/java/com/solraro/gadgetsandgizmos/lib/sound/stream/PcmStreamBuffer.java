/*
 * A fixed ring buffer of PCM bytes, guarded by the object's monitor so a producer and a consumer
 * can share it. offer appends whole chunks, read drains up to one stereo-frame-sized chunk, finish
 * lets reads drain the remainder, and close discards everything.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

/** Bounded PCM queue between decoder work and driver transmission. */
public final class PcmStreamBuffer implements AutoCloseable {
    private final byte[] bytes;
    private int head;
    private int size;
    private boolean ended;
    private boolean closed;

    public PcmStreamBuffer(int frames) {
        if (frames < 1 || frames > 250) {
            throw new IllegalArgumentException("Expected 1 to 250 buffered frames");
        }
        // Capacity is frames × 1920 bytes, for example 50 frames gives 96000 bytes.
        bytes = new byte[frames * 1920];
    }

    public synchronized int available() {
        return size;
    }

    public synchronized boolean offer(byte[] pcm) {
        if (pcm.length % 2 != 0) throw new IllegalArgumentException("Expected complete PCM samples");
        // All or nothing: a chunk that does not fit is refused whole and nothing is written.
        if (ended || closed || pcm.length > bytes.length - size) return false;
        for (byte value : pcm) {
            bytes[(head + size) % bytes.length] = value;
            size++;
        }
        return true;
    }

    public synchronized byte[] read(int requested) {
        if (requested < 2) throw new IllegalArgumentException("Expected at least one PCM sample");
        if (closed || ended && size == 0) return null;
        // Rounds down to whole samples and caps at 3840, so a request of 5 copies at most 4 bytes.
        int count = Math.min(requested / 2 * 2, 3840);
        int copied = Math.min(size, count);
        // After finish, the result is trimmed to the bytes actually copied, so the final read can
        // be short.
        byte[] result = new byte[ended ? copied : count];
        for (int i = 0; i < copied; i++) {
            result[i] = bytes[head];
            head = (head + 1) % bytes.length;
        }
        size -= copied;
        // Until the stream ends, short reads are padded with silence.
        return result;
    }

    public synchronized void finish() {
        ended = true;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Discards queued bytes; once closed, offer and read both refuse.
        size = 0;
    }
}
