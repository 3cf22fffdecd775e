/*
 * Gives a speaker peripheral a single stream slot. playStream checks the volume, stops anything
 * current, takes an output for that volume and starts an asynchronous open. tick later pairs the
 * finished open with that reserved output as an AudioPlayback and pumps it on each call. The slot
 * is loading while `opening` and `pendingOutput` are set, playing once `playback` exists, failed
 * when `error` holds a message, and idle otherwise. stopStream returns the slot to idle, and
 * getStreamStatus reports whichever state holds.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioOutput;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioPlayback;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStream;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStreams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class StreamingAudioPeripheral implements ScriptPeripheralBinding, AutoCloseable {
    private final AudioStreams audio;
    /**
     * Maps a validated volume to an output; it may return null or an output that is not available.
     */
    private final Function<Float, AudioOutput> outputs;
    private CompletableFuture<AudioStream> opening;
    private AudioPlayback playback;
    private String error;
    private boolean closed;
    private AudioOutput pendingOutput;

    public StreamingAudioPeripheral(AudioStreams audio, Function<Float, AudioOutput> outputs) {
        this.audio = Objects.requireNonNull(audio);
        this.outputs = Objects.requireNonNull(outputs);
    }

    @Override
    public String getType() {
        return "speaker";
    }

    @ScriptFunctionBinding(mainThread = true)
    @ScriptMethodDoc(
            name = "playStream",
            signature = "playStream(url: string, [volume: number]): boolean",
            description = "Loads a URL asynchronously and replaces this speaker's current stream"
    )
    public boolean playStream(String url, Optional<Double> configuredVolume) {
        if (closed) {
            throw new ScriptException("Speaker audio is closed");
        }
        // A missing volume means 1.0; the accepted range is 0 to 3 inclusive.
        var volume = configuredVolume.orElse(1D).floatValue();
        if (!Float.isFinite(volume) || volume < 0f || volume > 3f) {
            throw new ScriptException("Expected volume from 0 to 3");
        }
        // The previous stream and its output are released before a new output is requested, so a
        // failed request leaves the speaker idle rather than still playing.
        stopStream();
        var output = outputs.apply(volume);
        if (output == null) {
            throw new ScriptException("Speaker is unavailable");
        }
        if (!output.available()) {
            output.close();
            throw new ScriptException("Speaker is unavailable");
        }
        opening = audio.open(url);
        pendingOutput = output;
        error = null;
        return true;
    }

    public void tick() {
        if (closed) {
            return;
        }
        // pendingOutput is always set together with opening; if that output becomes unavailable
        // mid-load, the load is abandoned.
        if (opening != null && !pendingOutput.available()) {
            stopStream();
            return;
        }
        if (opening != null && opening.isDone()) {
            var future = opening;
            opening = null;
            var output = pendingOutput;
            pendingOutput = null;
            try {
                // join throws a CompletionException for a failed open, so the cause's message is
                // preferred; a cancelled future has no cause and its own message is used instead.
                playback = new AudioPlayback(future.join(), List.of(output));
            } catch (RuntimeException failure) {
                output.close();
                error = Objects.requireNonNullElse(failure.getCause() == null
                        ? failure.getMessage()
                        : failure.getCause().getMessage(), "Stream failed to open");
            }
        }
        if (playback != null) {
            playback.tick();
        }
    }

    @ScriptFunctionBinding(mainThread = true)
    @ScriptMethodDoc(
            name = "stopStream",
            signature = "stopStream()",
            description = "Stops this speaker's URL stream and releases its decoder"
    )
    public void stopStream() {
        if (opening != null) {
            var future = opening;
            opening = null;
            // cancel fails only when the future has already completed; if that completion was a
            // success, the stream it produced is closed so it is not leaked.
            if (!future.cancel(true) && !future.isCompletedExceptionally()) {
                future.join().close();
            }
        }
        if (pendingOutput != null) {
            pendingOutput.close();
            pendingOutput = null;
        }
        if (playback != null) {
            playback.close();
            playback = null;
        }
        // Clearing the error makes the status report idle after an explicit stop.
        error = null;
    }

    @ScriptFunctionBinding(mainThread = true)
    @ScriptMethodDoc(
            name = "getStreamStatus",
            signature = "getStreamStatus(): table",
            description = "Returns loading, idle, failed, or the active stream's status"
    )
    public Map<String, Object> getStreamStatus() {
        if (playback != null) {
            // Copied because the shared status builder's map is overridden here whenever the
            // playback itself has failed.
            var status = new LinkedHashMap<>(StreamingAudioLua.status(playback.stream()));
            if (playback.error() != null) {
                status.put("state", "failed");
                status.put("error", playback.error());
            }
            return status;
        }
        // Without a playback, a stored error wins over loading and idle.
        return error == null
                ? Map.of("state", opening == null ? "idle" : "loading")
                : Map.of("state", "failed", "error", error);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // finally ensures the audio engine is closed even when stopping the stream throws.
        try {
            stopStream();
        } finally {
            audio.close();
        }
    }
}
