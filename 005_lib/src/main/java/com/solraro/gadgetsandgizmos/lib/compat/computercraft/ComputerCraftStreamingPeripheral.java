/*
 * Wraps a CC:T speaker so computers see one `speaker` peripheral exposing both the native speaker
 * methods and the streaming audio methods bound from `StreamingAudioPeripheral`. Every call is
 * copied and run as a main-thread task, and the calling computer must still be attached at that
 * point. Native names go straight to the speaker; all others go to the script bindings. `tick`
 * drives the speaker and streams and stops streaming once no computer is attached.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptMethods;
import com.solraro.gadgetsandgizmos.lib.script.StreamingAudioPeripheral;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.lua.ObjectLuaTable;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/// CC:T speaker wrapper. The native speaker methods come first, followed by the sorted streaming audio
/// methods; every call runs on the main thread.
@SuppressWarnings("deprecation")
public final class ComputerCraftStreamingPeripheral implements IDynamicPeripheral, AutoCloseable {
    private static final String[] NATIVE = { "playNote", "playSound", "playAudio", "stop" };
    private final SpeakerPeripheral speaker;
    private final StreamingAudioPeripheral streams;
    private final ScriptMethods bindings;
    private final String[] names;
    private final Set<IComputerAccess> attached = ConcurrentHashMap.newKeySet();
    public ComputerCraftStreamingPeripheral(SpeakerPeripheral speaker, StreamingAudioPeripheral streams) {
        this.speaker = Objects.requireNonNull(speaker);
        this.streams = Objects.requireNonNull(streams);
        bindings = new ScriptMethods().bind(streams);
        // Native names take indices 0–3, and binding names follow in sorted order; for bindings
        // `play` and `open`, index 4 is `open` and index 5 is `play`.
        names = Stream.concat(Arrays.stream(NATIVE), bindings.names().stream().sorted()).toArray(String[]::new);
    }
    public SpeakerPeripheral speaker() { return speaker; }
    public String getType() { return "speaker"; }
    public Object getTarget() { return speaker.getTarget(); }
    public String[] getMethodNames() { return names.clone(); }
    /**
     * Two wrappers count as equal when they wrap equal speakers, whatever their stream objects.
     */
    public boolean equals(IPeripheral other) { return other instanceof ComputerCraftStreamingPeripheral peripheral && speaker.equals(peripheral.speaker); }
    public void attach(IComputerAccess computer) { attached.add(computer); speaker.attach(computer); }
    public void detach(IComputerAccess computer) { attached.remove(computer); speaker.detach(computer); }
    /**
     * With no computer attached, the stream is stopped before `streams.tick()` runs.
     */
    public void tick() { speaker.update(); if (attached.isEmpty()) streams.stopStream(); streams.tick(); }

    /// Closes the streams, then stops the speaker and forgets all attached computers.
    @Override public void close() {
        // The `finally` stops the speaker and clears attachments even if closing the streams
        // throws.
        try { streams.close(); } finally { speaker.stop(); attached.clear(); }
    }
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments) throws LuaException {
        String name = names[method];
        // Arguments are copied before the task is queued because the task runs later on the main
        // thread.
        Object[] args = arguments.getAll();
        return context.executeMainThreadTask(() -> {
            try {
                // Checked inside the task because the computer may detach between queueing the
                // call and running it.
                if (!attached.contains(computer)) throw new LuaException("Speaker was detached");
                ObjectArguments typed = new ObjectArguments(args);
                return switch (name) {
                    case "playNote" -> new Object[] { speaker.playNote(context, typed.getString(0), typed.optDouble(1), typed.optDouble(2)) };
                    case "playSound" -> new Object[] { speaker.playSound(context, typed.getString(0), typed.optDouble(1), typed.optDouble(2)) };
                    case "playAudio" -> new Object[] { speaker.playAudio(context, new ObjectLuaTable(typed.getTable(0)), typed.optDouble(1)) };
                    // `stop` halts streaming as well as native speaker sounds.
                    case "stop" -> { streams.stopStream(); speaker.stop(); yield new Object[0]; }
                    default -> bindings.call(name, Arrays.asList(args));
                };
            } catch (Exception error) {
                // Every failure reaches Lua as a `LuaException` carrying the original message, or
                // a generic one when it has none.
                throw new LuaException(error.getMessage() == null ? "Speaker is unavailable" : error.getMessage());
            }
        });
    }
}
