/*
 * Streams script audio to a ComputerCraft speaker by gathering sample frames into larger batches.
 * offer keeps appending frames while fewer than 3840 samples are buffered. Once the buffer is at
 * 3840 or more, it sends the buffer plus the new frame as one batch. A refused batch leaves the
 * buffer intact and returns false, so the caller can offer the same frame again later. finish
 * flushes the remainder, and close stops the speaker once.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioFrame;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioOutput;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectLuaTable;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/** Buffers script audio frames and plays them through a ComputerCraft speaker. */
public final class ComputerCraftAudioOutput implements AudioOutput {
    private final SpeakerPeripheral speaker;
    private final ILuaContext context;
    private final BooleanSupplier loaded;
    private final double volume;
    private final List<Integer> buffered = new ArrayList<>();
    private boolean closed;

    public ComputerCraftAudioOutput(SpeakerPeripheral speaker, ILuaContext context,
            BooleanSupplier loaded, double volume) {
        // Speaker volume ranges from 0 to 3.
        if (!Double.isFinite(volume) || volume < 0.0 || volume > 3.0) {
            throw new IllegalArgumentException("Expected volume from 0 to 3");
        }
        this.speaker = Objects.requireNonNull(speaker);
        this.context = Objects.requireNonNull(context);
        this.loaded = Objects.requireNonNull(loaded);
        this.volume = volume;
    }

    @Override public boolean available() {
        // False after close or once the loaded check fails; offer refuses frames then.
        return !closed && loaded.getAsBoolean();
    }

    @Override public boolean offer(AudioFrame frame) {
        if (!available()) return false;
        // Checked before adding, so the buffer can exceed 3840: 3000 buffered plus a 1000-sample
        // frame gives 4000, and the next offer sends those 4000 plus its own frame.
        if (buffered.size() < 3840) {
            buffered.addAll(frame.speakerSamples());
            return true;
        }
        // Built as a copy so that a refused send leaves buffered unchanged and drops the new
        // frame.
        ArrayList<Integer> candidate = new ArrayList<>(buffered);
        candidate.addAll(frame.speakerSamples());
        if (!send(candidate)) return false;
        buffered.clear();
        return true;
    }

    private boolean send(List<Integer> frame) {
        LinkedHashMap<Object, Object> samples = new LinkedHashMap<>();
        int index = 1;
        // Builds a 1-based Lua array with double keys, matching Lua number indices.
        for (int sample : frame) samples.put((double) index++, sample);
        try {
            return speaker.playAudio(context, new ObjectLuaTable(samples), Optional.of(volume));
        } catch (LuaException error) {
            // Rethrown unchecked because AudioOutput methods do not declare LuaException.
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    @Override public boolean finish() {
        // A refused flush returns false and keeps the buffer for another finish attempt.
        if (!buffered.isEmpty() && !send(buffered)) return false;
        buffered.clear();
        return true;
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        speaker.stop();
    }
}
