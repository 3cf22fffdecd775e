/*
 * Provides a per-computer Lua API named `audio` whose calls are forwarded to a streaming bridge
 * and answered asynchronously. `startup` creates an empty `ready` future, and the first `update`
 * builds the bridge, completes the future and from then on ticks the bridge every update.
 * `callMethod` chains each request on `ready` and, when it cannot finish at once, suspends the
 * computer until an event carrying that request's own reply id arrives. `shutdown` clears and
 * cancels `ready`, then closes the bridge on the server executor.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptCallable;
import com.solraro.gadgetsandgizmos.lib.script.StreamingAudioLua;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStreamPolicy;
import com.solraro.gadgetsandgizmos.lib.sound.stream.AudioStreams;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;

/// Per-computer `audio` Lua API. The streaming bridge is created on the first update after startup and
/// runs its work on the server thread; pending calls wait for a per-request completion event.
@SuppressWarnings("deprecation")
public final class ComputerCraftStreamingApi implements ILuaAPI, IDynamicLuaObject {
    /**
     * The method index CC passes to `callMethod` selects a name from this array, so its order is
     * the Lua-visible method order and must not change independently of `getMethodNames`.
     */
    private static final String[] METHODS = { "open", "getStream", "read", "play", "playUrl", "stop", "close", "status" };
    private final IComputerSystem computer;
    private final AudioStreamPolicy policy;
    /**
     * A random suffix makes the completion event name unique to this instance, so replies of
     * another API instance are never matched.
     */
    private final String event = "gadgetsngizmos_audio_" + UUID.randomUUID();
    private volatile StreamingAudioLua bridge;
    /**
     * Null before `startup` and after `shutdown`; while set, calls chain on it and run once the
     * bridge exists.
     */
    private volatile CompletableFuture<StreamingAudioLua> ready;
    /**
     * Assigned in `create` and used by `shutdown` to close the bridge on the server thread.
     */
    private Executor owner;
    public ComputerCraftStreamingApi(IComputerSystem computer, AudioStreamPolicy policy) {
        this.computer = Objects.requireNonNull(computer);
        this.policy = Objects.requireNonNull(policy);
    }
    public String[] getNames() { return new String[] { "audio" }; }
    public String getModuleName() { return "gadgetsngizmos.audio"; }
    public String[] getMethodNames() { return METHODS.clone(); }
    public void startup() { ready = new CompletableFuture<>(); }
    private StreamingAudioLua create() {
        MinecraftServer server = computer.getLevel().getServer();
        owner = server::execute;
        return new StreamingAudioLua(AudioStreams.create(policy), owner, (name, volume) -> {
            IPeripheral peripheral = computer.getAvailablePeripheral(name);
            // Accepts either a plain CC speaker or this mod's wrapped speaker peripheral; any
            // other peripheral is rejected.
            SpeakerPeripheral speaker = peripheral instanceof SpeakerPeripheral target ? target :
                    peripheral instanceof ComputerCraftStreamingPeripheral wrapper ? wrapper.speaker() : null;
            if (speaker == null) throw new IllegalArgumentException("Not an attached speaker: " + name);
            // The output's dispatcher always throws. The liveness check holds only while the same
            // peripheral object is still attached under that name, so a swapped or removed speaker
            // ends the output.
            return new ComputerCraftAudioOutput(speaker, task -> { throw new LuaException("Main-thread dispatch is unavailable here"); },
                    () -> computer.getAvailablePeripheral(name) == peripheral, volume);
        });
    }
    public void update() {
        CompletableFuture<StreamingAudioLua> current = ready;
        if (current == null) return;
        // Creation is tried at most once per `startup`: after either `complete` or
        // `completeExceptionally` the future is done, so a failure is not retried until the next
        // startup.
        if (bridge == null && !current.isDone()) {
            try {
                StreamingAudioLua created = create();
                boolean live;
                synchronized (this) { live = ready == current; if (live) bridge = created; }
                if (!live) { created.close(); return; }
                current.complete(created);
            } catch (RuntimeException | LinkageError error) { current.completeExceptionally(error); }
        }
        StreamingAudioLua available = bridge;
        if (available != null) available.tick();
    }
    public synchronized void shutdown() {
        CompletableFuture<StreamingAudioLua> oldReady = ready;
        // `ready` is cleared before cancelling so that completion callbacks of pending calls see
        // `ready != base` and do not queue events.
        ready = null;
        // Cancelling without interruption makes chained requests fail with a
        // `CancellationException`, which `result` turns into a `LuaException`.
        if (oldReady != null) oldReady.cancel(false);
        StreamingAudioLua old = bridge; bridge = null;
        if (old != null) owner.execute(old::close);
    }
    public MethodResult callMethod(ILuaContext context, int method, IArguments arguments) throws LuaException {
        CompletableFuture<StreamingAudioLua> base = ready;
        if (base == null) throw new LuaException("Audio API is unavailable");
        // The arguments are copied eagerly because the chained lambda may run later, after this
        // call has returned.
        Object[] args = arguments.getAll();
        CompletableFuture<Object[]> future = base.thenCompose(lua -> {
            @SuppressWarnings("unchecked") Map<String, Object> api = (Map<String, Object>) lua.environment().globals().get("audio");
            return ((ScriptCallable) api.get(METHODS[method])).invoke(Arrays.asList(args));
        });
        // If the bridge is ready and the callable finished synchronously, the values are returned
        // without yielding.
        if (future.isDone()) return result(future);
        String reply = UUID.randomUUID().toString();
        // Only wake the computer if the API has not been restarted since this call.
        future.whenComplete((values, error) -> { if (ready == base) computer.queueEvent(event, new Object[] { reply }); });
        return await(future, reply);
    }
    /// Waits for this request's completion event, skipping events that belong to other requests.
    private MethodResult await(CompletableFuture<Object[]> future, String reply) {
        // Each non-matching event re-pulls recursively, so unrelated completions queued under the
        // same event name are skipped until `event[1]` equals this request's reply id.
        return MethodResult.pullEvent(event, event -> event.length >= 2 && reply.equals(event[1]) ? result(future) : await(future, reply));
    }
    private static MethodResult result(CompletableFuture<Object[]> future) throws LuaException {
        try { return MethodResult.of(future.join()); }
        catch (CompletionException | CancellationException error) {
            // Unwraps the cause of the completion or cancellation; a null message falls back to a
            // generic text.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            throw new LuaException(cause.getMessage() == null ? "Audio request failed" : cause.getMessage());
        }
    }
}
