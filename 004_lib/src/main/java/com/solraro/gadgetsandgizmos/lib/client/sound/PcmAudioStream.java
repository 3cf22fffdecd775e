/*
 * Wraps a decoded stream of signed 16-bit PCM with 1 to 8 channels and presents it as 16-bit
 * native byte order, either passing channels through or averaging them to mono. read pulls input
 * through available, which buffers source reads in pending until at least one input frame is
 * present. seekTicks skips ahead by discarding output. read and close are synchronized, so a close
 * from another thread waits for a read in progress.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class PcmAudioStream implements AudioStream {
    private final AudioStream source;
    private final AudioFormat format;
    private final ByteOrder inputOrder;
    private final int inputChannels;
    private final int inputFrame;
    private final int outputChannels;
    /**
     * Unconsumed input bytes in the input byte order; an empty buffer rather than null when
     * nothing is held.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    /**
     * Set once the source returns null or an empty buffer; no further source reads are made.
     */
    private boolean ended;
    private boolean closed;

    public PcmAudioStream(AudioStream source, boolean mono) throws IOException {
        this.source = Objects.requireNonNull(source);
        var src = source.getFormat();
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(src.getEncoding()) || src.getSampleSizeInBits() != 16 || src.getChannels() < 1 || src.getChannels() > 8 || !Float.isFinite(src.getSampleRate()) || src.getSampleRate() <= 0)
            throw new IOException("Unsupported music PCM format: " + src);
        inputChannels = src.getChannels();
        inputFrame = inputChannels * 2;
        inputOrder = src.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        // Downmix to mono when requested or when the input has more than two channels.
        outputChannels = mono || inputChannels > 2 ? 1 : inputChannels;
        format = new AudioFormat(src.getSampleRate(), 16, outputChannels, true, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized ByteBuffer read(int size) throws IOException {
        if (closed)
            return null;
        int frame = outputChannels * 2;
        // The size is rounded down to whole output frames, at least one; e.g. 4099 with stereo
        // (4-byte frames) gives 4096, and 1 gives 4.
        int bytes = Math.max(frame, size - Math.floorMod(size, frame));
        var res = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        // The read hint asks for the input bytes needed for the remaining output frames; e.g. 1024
        // mono bytes from stereo input is 512 frames, or 2048 bytes.
        while (res.remaining() >= frame && available(Math.max(inputFrame, res.remaining() / frame * inputFrame))) {
            // When the layout is identical, whole frames are bulk-copied.
            if (outputChannels == inputChannels && inputOrder == ByteOrder.nativeOrder()) {
                int count = Math.min(res.remaining(), pending.remaining() / inputFrame * inputFrame);
                var chunk = pending.slice();
                chunk.limit(count);
                res.put(chunk);
                pending.position(pending.position() + count);
            } else if (outputChannels == 1) {
                // The int sum avoids overflow, and division truncates toward zero; e.g. 1000 and
                // -3 average to 498.
                int sum = 0;
                for (int idx = 0; idx < inputChannels; ++idx)
                    sum += pending.getShort();
                res.putShort((short) (sum / inputChannels));
            } else
                for (int idx = 0; idx < inputChannels; ++idx) res.putShort(pending.getShort());
        }
        // Null means end of stream, returned when not a single frame was produced.
        return res.position() == 0 ? null : res.flip();
    }

    public void seekTicks(long ticks, BooleanSupplier cancelled) throws IOException {
        // Skip a whole number of output frames, 20 ticks per second.
        long frames = Math.min(Long.MAX_VALUE / format.getFrameSize(), (long) ((double) Math.max(0L, ticks) * format.getSampleRate() / 20.0D));
        long bytes = frames * format.getFrameSize();
        while (bytes > 0) {
            if (cancelled.getAsBoolean())
                throw new IOException("Music source stopped");
            var data = read((int) Math.min(64 * 1024, bytes));
            // Reaching the end of the track before the target just leaves the stream at its end.
            if (data == null)
                return;
            bytes -= data.remaining();
        }
    }

    private boolean available(int size) throws IOException {
        // The source is read only while less than a frame is buffered, so a leftover partial frame
        // is joined with the next read.
        while (pending.remaining() < inputFrame && !ended) {
            var next = source.read(size);
            if (next == null || !next.hasRemaining()) {
                ended = true;
                // Leftover bytes at the end mean the source stopped mid-frame.
                if (pending.hasRemaining())
                    throw new IOException("Incomplete music PCM frame");
                break;
            }
            if (pending.hasRemaining())
                pending = ByteBuffer.allocateDirect(pending.remaining() + next.remaining()).put(pending).put(next).flip().order(inputOrder);
            else
                pending = next.order(inputOrder);
        }
        return pending.remaining() >= inputFrame;
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed)
            return;
        closed = true;
        // Dropping the buffer frees it, and the closed flag makes later reads return null.
        pending = ByteBuffer.allocate(0);
        source.close();
    }
}
