/*
 * One 20 ms frame of decoded audio: 960 samples of 16-bit little-endian mono PCM at 48 kHz, the
 * unit streams hand to outputs.
 */
package com.solraro.gadgetsandgizmos.lib.sound.stream;

import java.util.ArrayList;
import java.util.List;

/** A frame of mono 16-bit PCM at 48 kHz. */
public record AudioFrame(byte[] pcm) {
    public static final int SAMPLE_RATE = 48_000;
    public static final int SAMPLES = 960;

    public AudioFrame {
        if (pcm.length % 2 != 0) throw new IllegalArgumentException("Expected complete PCM samples");
        pcm = pcm.clone();
    }

    @Override
    public byte[] pcm() {
        return pcm.clone();
    }

    /** The samples as a speaker takes them: signed 8-bit values (-128 to 127), the high byte of each sample. */
    public List<Integer> speakerSamples() {
        List<Integer> samples = new ArrayList<>(pcm.length / 2);
        for (int index = 1; index < pcm.length; index += 2) samples.add((int) pcm[index]);
        return samples;
    }
}
