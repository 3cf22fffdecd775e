/*
 * Exposes one streaming audio session to scripts as an immutable function table (open/getStream,
 * read, play, playUrl, stop/close, status), published as the `audio` global and the
 * `gadgetsngizmos.audio` module. Every script call goes through dispatch, so its work runs as a
 * task on the owner executor and answers with a CompletionStage of a one-element result array.
 * Streams register in `streams` by id once the engine's open completes, and play pairs one of them
 * with an output as an AudioPlayback in `playing`. The host drives tick to pump playbacks, and
 * reset or close to drop everything. The `generation` counter and the `closed` flag let late open
 * completions see that the session was reset or shut.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioOutput;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioPlayback;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStream;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStreams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * One streaming audio session exposed to scripts via the `audio`/`gadgetsngizmos.audio` module.
 *
 * <p>This class does not create the [AudioStreams] engine or the [AudioOutput]s itself; callers inject them.
 */
public final class StreamingAudioLua implements AutoCloseable {
    private final AudioStreams audio;
    private final Executor owner;
    private final OutputFactory outputs;
    private final Map<String, AudioStream> streams = new HashMap<>();
    private final Map<String, AudioPlayback> playing = new HashMap<>();
    /**
     * Engine opens that have not finished yet, kept so reset can cancel them; each one removes
     * itself from this set in an owner task when it completes.
     */
    private final Set<CompletableFuture<AudioStream>> opening = new HashSet<>();
    private final Map<String, Object> functions;
    /**
     * Bumped by every reset; open captures it at start and discards a stream that arrives after
     * the value has changed.
     */
    private long generation;
    private boolean closed;

    public StreamingAudioLua(
            AudioStreams audio,
            Executor owner,
            OutputFactory outputs
    ) {
        this.audio = Objects.requireNonNull(audio);
        this.owner = Objects.requireNonNull(owner);
        this.outputs = Objects.requireNonNull(outputs);
        var table = new LinkedHashMap<String, Object>();
        // One callable serves both names, so getStream is an exact alias of open.
        ScriptCallable open = args -> dispatch(() -> open(text(args, 0)));
        table.put("open", open);
        table.put("getStream", open);
        table.put("read", (ScriptCallable) args -> dispatch(() -> {
            var stream = stream(text(args, 0));
            // poll yields the next decoded frame or null; with no frame, the stream's state picks
            // the result instead.
            var frame = stream.poll();
            if (frame != null) {
                return done(frame.speakerSamples());
            }
            var state = stream.status();
            if (state.state() == AudioStream.State.FAILED) {
                throw new ScriptException(state.error());
            }
            // A script sees samples when a frame is ready, false when the stream is still live but
            // has nothing buffered, and nil once it has ended or been closed; a FAILED stream
            // raises its error instead.
            return done(state.state() == AudioStream.State.ENDED ||
                    state.state() == AudioStream.State.CLOSED ? null : false);
        }));
        table.put("play", (ScriptCallable) args -> dispatch(() ->
                play(text(args, 0), text(args, 1), volume(args, 2))));
        table.put("playUrl", (ScriptCallable) args -> dispatch(() -> {
            var name = text(args, 1);
            var volume = volume(args, 2);
            // The open result's single element is the new stream id; play is dispatched again so
            // it runs as an owner task after the open completes.
            return open(text(args, 0)).thenCompose(result -> dispatch(() -> {
                var id = (String) result[0];
                try {
                    return play(id, name, volume);
                } catch (RuntimeException error) {
                    // The script never receives this id, so the stream opened for it is dropped.
                    var opened = streams.remove(id);
                    if (opened != null) {
                        opened.close();
                    }
                    throw error;
                }
            }));
        }));
        ScriptCallable stop = args -> dispatch(() -> {
            var id = text(args, 0);
            // Looked up only to reject an unknown id, which also guarantees that
            // streams.remove(id) below returns a non-null stream.
            stream(id);
            var playback = playing.remove(id);
            if (playback != null) {
                playback.close();
            }
            streams.remove(id).close();
            return done(true);
        });
        table.put("stop", stop);
        table.put("close", stop);
        table.put("status", (ScriptCallable) args -> dispatch(() -> done(status(stream(text(args, 0))))));
        // Map.copyOf gives scripts an unmodifiable table, so they cannot replace or add entries in
        // the shared functions.
        functions = Map.copyOf(table);
    }

    /**
     * Builds an environment that contains only the audio API.
     */
    public ScriptEnvironment environment() {
        return extend(ScriptEnvironment.EMPTY);
    }

    public ScriptEnvironment extend(ScriptEnvironment base) {
        var globals = new LinkedHashMap<>(base.globals());
        var modules = new LinkedHashMap<>(base.modules());
        // Both the global and the module name must be free; if either is already taken the copies
        // are thrown away and the base environment stays unchanged.
        if (globals.putIfAbsent("audio", functions) != null
                || modules.putIfAbsent("gadgetsngizmos.audio", functions) != null) {
            throw new IllegalArgumentException("The host already supplies an audio API");
        }
        return new ScriptEnvironment(globals, modules);
    }

    private CompletionStage<Object[]> open(String url) {
        // Streams that closed on their own are pruned lazily here, so their ids stop resolving
        // once the next open runs.
        streams.entrySet().removeIf(entry ->
                entry.getValue().status().state() == AudioStream.State.CLOSED);
        var expected = generation;
        var future = audio.open(url);
        opening.add(future);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        future.whenComplete((stream, error) -> {
            try {
                // The engine may complete on any thread, so the outcome is applied inside an owner
                // task; if the owner rejects the task, any stream that did arrive is closed here
                // and the rejection is passed to the script.
                owner.execute(() -> {
                    opening.remove(future);
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else if (closed || expected != generation) {
                        stream.close();
                        result.completeExceptionally(new ScriptException("Audio session was reset"));
                    } else {
                        var id = stream.id().toString();
                        streams.put(id, stream);
                        result.complete(new Object[]{id});
                    }
                });
            } catch (RuntimeException rejected) {
                if (stream != null) {
                    stream.close();
                }
                result.completeExceptionally(rejected);
            }
        });
        // Cancelling the caller-facing future also cancels the pending open.
        result.whenComplete((value, error) -> {
            if (result.isCancelled()) {
                future.cancel(true);
            }
        });
        return result;
    }

    /**
     * Pairs an already-open stream with an [AudioOutput] from the output factory. A rejected output
     * throws inside `dispatch` and rejects the returned `CompletionStage`.
     */
    private CompletionStage<Object[]> play(String id, String name, float volume) {
        // Each stream id can feed at most one playback at a time.
        if (playing.containsKey(id)) {
            throw new ScriptException("The stream is already playing");
        }
        var stream = stream(id);
        // A null output and an unavailable one are both rejected; only the unavailable one needs
        // closing, because it was actually created.
        var output = outputs.create(name, volume);
        if (output == null) {
            throw new ScriptException("Audio output is unavailable: " + name);
        }
        if (!output.available()) {
            output.close();
            throw new ScriptException("Audio output is unavailable: " + name);
        }
        // If building the playback fails, the output is closed here so it is not leaked, and the
        // error still reaches the script.
        try {
            playing.put(id, new AudioPlayback(stream, List.of(output)));
        } catch (RuntimeException error) {
            output.close();
            throw error;
        }
        return done(id);
    }

    /**
     * Runs the call on `owner` and completes the returned future with its result. Any exception thrown
     * while scheduling or running the call rejects the returned future.
     */
    private CompletionStage<Object[]> dispatch(Supplier<CompletionStage<Object[]>> call) {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        try {
            owner.execute(() -> {
                try {
                    // Checked inside the task rather than when scheduling it, so calls that were
                    // queued before close ran are rejected as well.
                    if (closed) {
                        throw new ScriptException("Audio session is closed");
                    }
                    // The call may return a stage that is still pending, such as open's, and the
                    // outer future simply follows it to the same value or error.
                    call.get().whenComplete((value, error) -> {
                        if (error == null) {
                            result.complete(value);
                        } else {
                            result.completeExceptionally(error);
                        }
                    });
                } catch (RuntimeException error) {
                    result.completeExceptionally(error);
                }
            });
        } catch (RuntimeException error) {
            result.completeExceptionally(error);
        }
        return result;
    }

    private AudioStream stream(String id) {
        var stream = streams.get(id);
        if (stream == null) {
            throw new ScriptException("Unknown audio stream");
        }
        return stream;
    }

    /**
     * Builds a script-facing snapshot with the state name in lower case; the error key is present
     * only when the stream reports one.
     */
    public static Map<String, Object> status(AudioStream stream) {
        var status = stream.status();
        var info = status.info();
        var result = new LinkedHashMap<String, Object>();
        result.put("id", status.id().toString());
        result.put("state", status.state().name().toLowerCase(Locale.ROOT));
        result.put("title", info.title());
        result.put("url", info.url());
        result.put("duration", info.durationMillis());
        result.put("live", info.live());
        result.put("frames", status.framesRead());
        if (status.error() != null) {
            result.put("error", status.error());
        }
        return result;
    }

    /**
     * Host tick — pumps every live [AudioPlayback] and prunes the ones that have closed.
     */
    public void tick() {
        if (closed) {
            return;
        }
        // Playbacks are pumped first and then dropped once they report closed.
        playing.values().forEach(AudioPlayback::tick);
        playing.entrySet().removeIf(entry -> entry.getValue().closed());
    }

    /**
     * Raising the generation first means open completions queued on the owner after this point see
     * a stale value and close their streams.
     */
    public void reset() {
        generation++;
        // A copy is iterated because cancelling a future can run its completion callback straight
        // away, and with a direct owner executor that callback removes entries from `opening`.
        List.copyOf(opening).forEach(future -> future.cancel(true));
        opening.clear();
        playing.values().forEach(AudioPlayback::close);
        playing.clear();
        streams.values().forEach(AudioStream::close);
        streams.clear();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before reset runs, so open completions see the session as closed and dispatched
        // calls are refused.
        closed = true;
        reset();
        audio.close();
    }

    private static String text(List<Object> args, int index) {
        // The argument must be present, a String and not blank; the error message numbers
        // arguments from 1.
        if (!(index < args.size()) || !(args.get(index) instanceof String value) || value.isBlank()) {
            throw new ScriptException("Expected a nonempty string at argument " + (index + 1));
        }
        return value;
    }

    /**
     * An explicit nil or a missing argument means full volume 1; any other non-number is an error,
     * and a number must be finite and within 0 to 3, e.g. 2.5 passes while 3.5 or NaN throws.
     */
    private static float volume(List<Object> args, int index) {
        if (index < args.size() && args.get(index) == null) {
            return 1f;
        }
        if (index < args.size() && !(args.get(index) instanceof Number)) {
            throw new ScriptException("Expected a numeric volume");
        }
        // After the two checks above, only a missing argument can reach the return inside this
        // branch.
        if (!(index < args.size()) || !(args.get(index) instanceof Number number)) {
            return 1f;
        }
        var value = number.floatValue();
        if (!Float.isFinite(value) || value < 0f || value > 3f) {
            throw new ScriptException("Expected volume from 0 to 3");
        }
        return value;
    }

    /**
     * Wraps a single value as an already-completed result array, the shape that every script
     * function returns.
     */
    private static CompletionStage<Object[]> done(Object value) {
        return CompletableFuture.completedFuture(new Object[]{value});
    }

    /** Resolves a live output from the script-supplied name, or `null`/unavailable to reject. */
    @FunctionalInterface
    public interface OutputFactory {
        /**
         * Receives the script-given output name and the validated volume.
         */
        AudioOutput create(String name, float volume);
    }
}
