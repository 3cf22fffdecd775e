/*
 * Runs one Lua script session on LuaJ inside a single coroutine that the caller drives by calling
 * tick periodically. Lua code reaches the engine through two global tables. __lua_host queues host
 * actions such as device calls, HTTP, rednet and print, and those run on the next tick. Their
 * outcomes come back as queued events that resume the coroutine. __gng_script pulls request state
 * through next and reports outputs, pulses, port changes and completion. register and submit keep
 * the port schema in portData and rebuild the sandbox when the source or autoStart changes.
 * Callers drain results through poll, pollExec, pollPort and pollOutput.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solraro.gadgetsandgizmos.lib.config.LuaRuntimeConfig;
import com.solraro.gadgetsandgizmos.lib.display.VirtualDisplaySources;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.TargetGraphNodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;

public final class LuaJEngine implements ScriptSession {

    /**
     * Builds a throwaway Globals with the same libraries plus the compiler and evaluates "return 1
     * + 1", throwing unless it yields 2. It uses no session state, so it can run before any engine
     * exists.
     */
    public static void verifyRuntime() {
        var globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new MathLib());
        globals.load(new StringLib());
        globals.load(new TableLib());
        globals.load(new Bit32Lib());
        globals.load(new CoroutineLib());
        globals.load(new DebugLib());
        LoadState.install(globals);
        LuaC.install(globals);
        if (globals.load("return 1 + 1", "@runtime-check").call().checkint() != 2) {
            throw new IllegalStateException("LuaJ verification failed");
        }
    }

    /**
     * LIMIT is the number of Lua instructions allowed per tick, because budget is reset to it in
     * start and in every tick. MAX_QUEUE caps every queue and pending map; overflow either drops
     * the oldest entry or raises an error, depending on the queue.
     */
    private static final int LIMIT = 1_000_000, MAX_QUEUE = 128;
    private final UUID id;
    private final ScriptHost host;
    /**
     * Holds the port schema compounds DynamicInputs, DynamicOutputs, LuaExecInputs and
     * LuaExecOutputs, plus LuaDeclaredPorts and the ownership flag. acceptsPulse, pulse, outputs
     * and port all consult it.
     */
    private final CompoundTag portData = new CompoundTag();
    /**
     * values holds the current output values. changed and removed collect deltas since the last
     * pollOutput, and the bridge code keeps each name in at most one of the two.
     */
    private final Map<String, GraphValue> values = new LinkedHashMap<>(), changed = new LinkedHashMap<>();
    private final Set<String> removed = new LinkedHashSet<>();
    private final ArrayDeque<ScriptResult> results = new ArrayDeque<>();
    private final ArrayDeque<ScriptExecPulse> pulses = new ArrayDeque<>();
    private final ArrayDeque<ScriptPortChange> ports = new ArrayDeque<>();
    /**
     * events are argument arrays passed to resume in FIFO order. messages holds rednet messages
     * back until the script waits on a filter that accepts them.
     */
    private final ArrayDeque<Object[]> events = new ArrayDeque<>(), messages = new ArrayDeque<>();
    /**
     * Host calls queued from Lua during a resume; they run at the start of the next tick.
     */
    private final ArrayDeque<Call> calls = new ArrayDeque<>();
    /**
     * Maps a timer id to the tick number at which it fires.
     */
    private final Map<Integer, Long> timers = new LinkedHashMap<>();
    /**
     * Maps a call id to its HTTP future. asynchronousRequests marks which of those ids came from
     * __http_async and stores the value reported in http_success or http_failure.
     */
    private final Map<Long, CompletableFuture<ScriptHttp.Response>> requests = new LinkedHashMap<>();
    private final Map<Long, String> asynchronousRequests = new HashMap<>();
    /**
     * Coroutines created through the replaced coroutine.create; stop terminates them and the
     * create function caps them at 64 live ones.
     */
    private final Set<LuaThread> workers = new LinkedHashSet<>();
    /**
     * budget is the number of instructions left in the current tick. cancelled makes every running
     * Lua instruction abort; it is atomic because the instruction hook reads it.
     */
    private final AtomicInteger budget = new AtomicInteger();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private List<ScriptDevice> devices = List.of();
    /**
     * registered is the latest request. synchronizedRequest is the one last handed to Lua by next.
     * pending is a request whose handler for pendingPort has not yet been picked up.
     */
    private ScriptRequest registered, synchronizedRequest, pending;
    private String pendingPort;
    private Globals globals;
    /**
     * Lua function installed through __lua_host.capture; captureTerminal calls it to read the
     * current frames.
     */
    private LuaValue terminalCapture;
    private ScriptTerminal terminal;
    /**
     * displayFrames keeps the last frame per display name. changedDisplays collects frames to push
     * to the host at the end of tick, where a null value means the display went away.
     */
    private final Map<String, ScriptTerminal> displayFrames =
            new LinkedHashMap<>(), changedDisplays = new LinkedHashMap<>();
    private final Map<String, int[]> displaySizes = new LinkedHashMap<>();
    private LuaThread thread;
    /**
     * tick counts engine ticks since construction; clock, timers and cursor of the event loop all
     * derive from it.
     */
    private long tick, sequence, callId, dayTicks, epoch;
    private double[] position = {0, 0, 0};
    private int timerId;
    /**
     * started records that the first resume has happened. initialized, mainRunning and
     * handlerRunning mirror flags reported by Lua through ready and complete.
     */
    private boolean closed, started, initialized, mainRunning, handlerRunning, persistent;

    public LuaJEngine(UUID id) {
        // Uses an anonymous ScriptHost with no overridden methods.
        this(id, new ScriptHost() {});
    }

    public LuaJEngine(UUID id, ScriptHost host) {
        this.id = Objects.requireNonNull(id);
        this.host = Objects.requireNonNull(host);
    }

    @Override
    public void register(ScriptRequest req) {
        if (closed) return;
        if (!id.equals(req.id())) throw new IllegalArgumentException("Script request belongs to another session");
        var prev = registered;
        var restart = prev == null || !prev.source().equals(req.source())
                || prev.autoStart() != req.autoStart();
        if (restart) {
            // stop must run before the schema is rebuilt, because it clears the queues and sandbox
            // that belong to the old source.
            stop();
            // The persistence bridge call sets persistent, and next sends these retained values to
            // the new source.
            if (!persistent) values.clear();
            // The declared-ports data is copied out before every key is wiped, so it can be
            // carried over to the new source.
            var data = portData.copy();
            // The key set is copied into a list first, so removing keys does not change the
            // collection being iterated.
            portData.getAllKeys().stream().toList().forEach(portData::remove);
            // With no previous request the diff only adds names, so every port compound is rebuilt
            // from scratch.
            schema(req, null);
            if (prev != null) {
                // Only a real source change carries the old declarations forward and reconciles
                // them against the new source. A first registration starts from an empty schema.
                portData.put("LuaDeclaredPorts", data.getCompound("LuaDeclaredPorts").copy());
                ScriptPorts.reconcile(portData, prev.source(), req.source());
            }
            portData.putBoolean("LuaPortOwnershipTracked", true);
        } else schema(req, prev);
        registered = req;
        // A restart builds a fresh sandbox whose coroutine first runs on the next tick. Otherwise
        // the event wakes the existing script so it calls next.
        if (restart) start(); else event("__gng_script");
    }

    @Override
    public void submit(ScriptRequest req) { register(req); }

    @Override
    public void submit(ScriptRequest req, String port) {
        // Pulses that the script cannot take right now are dropped silently. register runs first
        // so a changed source is applied before the handler request is queued.
        if (!acceptsPulse(port)) return;
        register(req);
        pending = req;
        pendingPort = port;
        event("__gng_script");
    }

    @Override
    public boolean acceptsPulse(String port) {
        // A pulse is accepted only when a live coroutine exists, the runtime has reported
        // initialized, no handler is running or pending, and the port is declared in
        // LuaExecInputs.
        return !closed && thread != null && initialized && !handlerRunning && pending == null
                && portData.getCompound("LuaExecInputs").contains(port);
    }

    @Override
    public boolean running() {
        // Because && binds tighter than ||, the last term is true only while a coroutine exists
        // but has not yet had its first resume.
        return mainRunning || handlerRunning || pending != null || thread != null && !started;
    }

    @Override
    public ScriptResult poll() {
        return results.poll();
    }

    @Override
    public ScriptTerminal terminal() {
        return terminal;
    }

    @Override
    public GraphValue reference() {
        return TargetGraphNodes.reference(VirtualDisplaySources.reference(id));
    }

    @Override
    public boolean input(ScriptInput input) {
        // Input needs a captured terminal, because the arguments are derived from its width and
        // height. The event name is placed first in the argument array.
        if (closed || thread == null || terminal == null) return false;
        var values = input.arguments(terminal.width(), terminal.height());
        var value = new Object[values.length + 1];
        value[0] = input.event();
        System.arraycopy(values, 0, value, 1, values.length);
        event(value);
        return true;
    }

    @Override
    public boolean monitorInput(String name, ScriptInput input) {
        // Only click, drag and release on a display with a captured frame are forwarded. A click
        // queues two events: monitor_touch(name, values[1], values[2]) first, then
        // monitor_click(name, values[0], values[1], values[2]).
        var display = displayFrames.get(name);
        if (closed || thread == null || display == null
                || !Set.of("click", "drag", "release").contains(input.action()))
            return false;
        var values = input.arguments(display.width(), display.height());
        if ("click".equals(input.action())) event("monitor_touch", name, values[1], values[2]);
        event("click".equals(input.action()) ? "monitor_click"
                : "drag".equals(input.action()) ? "monitor_drag" : "monitor_up",
                name, values[0], values[1], values[2]);
        return true;
    }

    @Override
    public ScriptExecPulse pollExec() {
        return pulses.poll();
    }

    @Override
    public ScriptPortChange pollPort() {
        return ports.poll();
    }

    @Override
    public GraphValue output(String name) {
        return values.get(name);
    }

    @Override
    public ScriptOutputChange pollOutput() {
        // Returns null when nothing is registered or nothing has changed since the last poll. The
        // deltas are reset afterwards, so each change is reported only once.
        if (registered == null || changed.isEmpty() && removed.isEmpty()) return null;
        var result = new ScriptOutputChange(id, registered.revision(), changed, removed);
        changed.clear();
        removed.clear();
        return result;
    }

    @Override
    public void namedEvent(String name, GraphValue value) {
        // The value is encoded for Lua and queued like any other event. event ignores it after
        // close.
        event("gng_named_event", name, ScriptValues.encode(value));
    }

    @Override
    public void rednetMessage(int sender, String protocol, GraphValue value) {
        // Messages are accepted only for autoStart scripts, and the oldest is dropped at
        // MAX_QUEUE. They stay in messages until waiting sees a matching filter; the __gng_script
        // event just wakes the script.
        if (closed || registered == null || !registered.autoStart()) return;
        if (messages.size() >= MAX_QUEUE) messages.removeFirst();
        messages.add(new Object[]{"rednet_message", sender, ScriptValues.encode(value), protocol});
        event("__gng_script");
    }

    @Override
    public void tick() {
        if (closed || thread == null) return;
        tick++;
        dayTicks = host.dayTicks();
        epoch = System.currentTimeMillis();
        position = host.position().clone();
        devices = List.copyOf(host.devices());
        for (var device : devices) if ("monitor".equals(device.type())) {
            var size = host.terminalSize(device.name());
            // A missing or non-positive size falls back to 51 by 19 before
            // LuaRuntimeConfig.monitorSize adjusts it.
            if (size == null || size.length != 2 || size[0] <= 0 || size[1] <= 0) size = new int[]{51, 19};
            var configured = LuaRuntimeConfig.monitorSize(size[0], size[1]);
            size = new int[]{configured.width(), configured.height()};
            var previous = displaySizes.put(device.name(), size.clone());
            // monitor_resize is queued only when a monitor was already known and its size changed.
            // A monitor seen for the first time is recorded silently.
            if (previous != null && !Arrays.equals(previous, size)) event("monitor_resize", device.name());
        }
        var names = devices.stream().map(ScriptDevice::name)
                .collect(Collectors.toSet());
        // Forgets the sizes of devices the host no longer reports, so terminalSize returns nil for
        // them.
        displaySizes.keySet().removeIf(name -> !names.contains(name));
        // Runs every call queued before this tick, in FIFO order. Replies are only queued as
        // events here and reach Lua later in the same tick.
        for (var pending = calls.size(); pending > 0; pending--) {
            var call = calls.removeFirst();
            try {
                if ("__http".equals(call.name) || "__http_async".equals(call.name)) {
                    // Throwing here routes the overflow through the catch below, so the script
                    // gets a failure reply instead of a silent drop.
                    if (requests.size() >= MAX_QUEUE) throw new ScriptException("Too many pending HTTP requests");
                    var headers = new LinkedHashMap<String, String>();
                    // The optional fourth argument is a header map whose keys and values are both
                    // turned into strings.
                    if (call.args.size() > 3 && call.args.get(3) instanceof Map<?, ?> values)
                        values.forEach((key, value) -> headers.put(key.toString(), value.toString()));
                    requests.put(call.id, host.request(new ScriptHttp.Request(
                            (String) call.args.get(0), (String) call.args.get(1),
                            call.args.get(2) == null ? null : call.args.get(2).toString(),
                            headers)).toCompletableFuture());
                    // The first argument is what http_success and http_failure later report for an
                    // asynchronous request.
                    if ("__http_async".equals(call.name)) asynchronousRequests.put(call.id, (String) call.args.getFirst());
                } else if ("__rednet".equals(call.name)) {
                    // The sender id is the session UUID hash with its sign bit masked off, the
                    // same value exposed as __lua_host.id. A non-number first argument is passed
                    // as null.
                    host.transmit(id, id.hashCode() & 0x7fff_ffff,
                            call.args.get(0) instanceof Number n ? n.intValue() : null,
                            (String) call.args.get(2), call.args.get(1));
                    event("__lua_call", call.id, true, new Object[]{true});
                } else if ("__print".equals(call.name)) {
                    host.output((String) call.args.getFirst());
                    // print gets no __lua_call reply, unlike every other call kind.
                    continue;
                } else {
                    var results = host.call(call.name, call.method, call.args);
                    // A null result from the host becomes an empty reply list.
                    event("__lua_call", call.id, true, results == null ? new Object[0] : results);
                }
            } catch (Exception exception) {
                // An asynchronous HTTP failure becomes an http_failure event carrying the first
                // argument. Every other failure becomes a failed __lua_call reply, using a fixed
                // message when the exception has none.
                if ("__http_async".equals(call.name)) event("http_failure", call.args.getFirst(),
                        Objects.toString(exception.getMessage(), "HTTP request failed"));
                else event("__lua_call", call.id, false,
                        Objects.toString(exception.getMessage(), "Device call failed"));
            }
        }
        // Only finished futures are removed; the rest wait for a later tick. Removing the
        // asynchronous mark here means a missing entry identifies a synchronous request.
        requests.entrySet().removeIf(entry -> {
            if (!entry.getValue().isDone()) return false;
            var url = asynchronousRequests.remove(entry.getKey());
            try {
                var response = entry.getValue().join();
                if (url == null) {
                    // A synchronous request replies through __lua_call with code, body and headers
                    // as separate values.
                    event("__lua_call", entry.getKey(), true,
                            new Object[]{response.code(), response.body(), response.headers()});
                } else {
                    var result = Map.of("__response", true, "code", response.code(),
                            "body", response.body(), "headers", response.headers());
                    // Status 200 to 399 counts as success. For example, 404 yields http_failure
                    // with "HTTP request failed with status 404" plus the response table.
                    if (response.code() >= 200 && response.code() < 400) event("http_success", url, result);
                    else event("http_failure", url, "HTTP request failed with status " + response.code(), result);
                }
            } catch (RuntimeException exception) {
                // join wraps a failed future's exception in a CompletionException, so the cause's
                // message is preferred when there is one.
                var cause = exception.getCause() == null ? exception : exception.getCause();
                if (url == null) event("__lua_call", entry.getKey(), false,
                        Objects.toString(cause.getMessage(), "HTTP request failed"));
                else event("http_failure", url, Objects.toString(cause.getMessage(), "HTTP request failed"));
            }
            return true;
        });
        timers.entrySet().removeIf(entry -> {
            // A timer fires once its due tick is at or before the current tick, and is then
            // removed.
            if (entry.getValue() > tick) return false;
            event("timer", entry.getKey());
            return true;
        });
        // The budget is reset before any resume, so the first resume and all event resumes in this
        // tick share one LIMIT of instructions.
        budget.set(LIMIT);
        if (!started) {
            started = true;
            // The first resume passes no arguments and starts the runtime chunk.
            resume(new Object[0]);
        }
        // At most 32 events are resumed per tick, and the loop stops early if the coroutine died.
        // The remaining events wait for later ticks.
        for (var pending = Math.min(events.size(), 32); pending > 0 && thread != null; pending--)
            resume(events.removeFirst());
        // A null frame tells the host that the display was removed.
        changedDisplays.forEach(host::terminal);
        changedDisplays.clear();
    }

    @Override
    public void close() {
        // Closing is idempotent. Values are cleared after stop, and every later event, register or
        // tick is ignored.
        if (closed) return;
        closed = true;
        stop();
        values.clear();
        host.close();
    }

    private void schema(ScriptRequest request, ScriptRequest previous) {
        // Diffs all four port groups against the previous request, or against empty sets when
        // there is none.
        schema("DynamicInputs", "any", request.inputs().keySet(),
                previous == null ? Set.of() : previous.inputs().keySet());
        schema("DynamicOutputs", "any", request.outputs().keySet(),
                previous == null ? Set.of() : previous.outputs().keySet());
        schema("LuaExecInputs", "exec", request.execInputs(),
                previous == null ? Set.of() : previous.execInputs());
        schema("LuaExecOutputs", "exec", request.execOutputs(),
                previous == null ? Set.of() : previous.execOutputs());
    }

    /**
     * Removes names that were dropped and adds new names with the given type, leaving names
     * present in both untouched. For example, previous {a, b} and current {b, c} removes a, adds c
     * and keeps b's stored entry.
     */
    private void schema(String key, String type, Set<String> current, Set<String> previous) {
        var ports = portData.getCompound(key);
        for (var name : previous) if (!current.contains(name)) ports.remove(name);
        for (var name : current) if (!previous.contains(name)) ports.putString(name, type);
        portData.put(key, ports);
    }

    /**
     * Builds a fresh sandbox for the registered request. The coroutine is created here but first
     * resumed by tick, because started was reset by stop.
     */
    private void start() {
        cancelled.set(false);
        budget.set(LIMIT);
        globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new MathLib());
        globals.load(new StringLib());
        globals.load(new TableLib());
        globals.load(new Bit32Lib());
        globals.load(new CoroutineLib());
        // Replaces string with a shallow copy whose rep is bounded. The original table and the one
        // behind the shared string metatable get the bounded rep too, so method calls stay bounded.
        boundRepeat(globals.get("string"));
        boundRepeat(LuaString.s_metatable.get(LuaValue.INDEX));
        globals.set("string", protectedStrings(globals.get("string")));
        globals.load(new DebugLib() {
            @Override
            public void onInstruction(int pc, Varargs v, int top) {
                // Every instruction spends budget; a stopped or exhausted script is aborted
                if (cancelled.get() || budget.decrementAndGet() < 0) throw new ExecutionStopped();
                // The budget check runs before the normal hook, so an exhausted or cancelled
                // script stops before that instruction.
                super.onInstruction(pc, v, top);
            }
        });
        LoadState.install(globals);
        LuaC.install(globals);
        globals.get("coroutine").set("create", fn(args -> {
            // Dead coroutines are pruned first, so the 64 limit counts only live ones.
            workers.removeIf(worker -> "dead".equals(worker.getStatus()));
            if (workers.size() >= 64) throw new LuaError("Script exceeds its coroutine limit");
            var worker = new LuaThread(globals, args.arg1().checkfunction());
            workers.add(worker);
            return worker;
        }));
        globals.set("load", fn(args -> {
            var source = args.arg1().checkjstring();
            // Only text chunks under the size limit are accepted, and the mode argument defaults
            // to "t". A compile error returns nil plus the message instead of raising.
            if (source.length() > 32_896) throw new LuaError("Script source exceeds its limit");
            if (!args.arg(3).optjstring("t").equals("t"))
                throw new LuaError("Only text chunks are supported");
            try {
                var prototype = globals.compilePrototype(new StringReader(source),
                        args.arg(2).optjstring("@Lua"));
                var closure = new LuaClosure(prototype, globals);
                // A non-nil fourth argument becomes the closure's first upvalue, which for a main
                // chunk is its _ENV in Lua 5.2.
                if (closure.upValues.length > 0 && !args.arg(4).isnil())
                    closure.upValues[0].setValue(args.arg(4));
                return closure;
            } catch (IOException | LuaError exception) {
                return LuaValue.varargsOf(new LuaValue[]{LuaValue.NIL,
                        LuaValue.valueOf(exception.getMessage())});
            }
        }));
        var bridge = new LuaTable();
        bridge.set("next", fn(args -> next()));
        bridge.set("validated", fn(args -> {
            // Records a non-executed startup result whose revision comes from Lua rather than from
            // registered.
            complete(args.arg(1).checklong(), args.arg(2).checkjstring(), false, "startup");
            return LuaValue.NIL;
        }));
        bridge.set("complete", fn(args -> {
            var port = args.arg(3).checkjstring();
            // Clears mainRunning for the startup port and handlerRunning for any other port, then
            // records an executed result at the current revision.
            if ("startup".equals(port)) mainRunning = false; else handlerRunning = false;
            complete(registered.revision(), args.arg(2).checkjstring(), true, port);
            return LuaValue.NIL;
        }));
        bridge.set("ready", fn(args -> {
            // Lua reports its three state flags directly, and they replace the engine's copies.
            mainRunning = args.arg1().toboolean();
            handlerRunning = args.arg(2).toboolean();
            initialized = args.arg(3).toboolean();
            return LuaValue.NIL;
        }));
        bridge.set("waiting", fn(args -> {
            // The terminal is captured whenever the script waits on something other than a
            // __lua_call reply in either filter slot.
            if (!"__lua_call".equals(args.arg1().tojstring())
                    && !"__lua_call".equals(args.arg(2).tojstring())) captureTerminal();
            // A filter of "*" or "rednet_message" flushes every held message into the event queue
            // in arrival order.
            if (Set.of("*", "rednet_message").contains(args.arg1().tojstring())
                    || Set.of("*", "rednet_message").contains(args.arg(2).tojstring()))
                while (!messages.isEmpty()) event(messages.removeFirst());
            return LuaValue.NIL;
        }));
        bridge.set("persistence", fn(args -> {
            persistent = args.arg1().checkboolean();
            return LuaValue.NIL;
        }));
        bridge.set("outputs", fn(args -> {
            // The second argument is a map of updates. Only names declared in DynamicOutputs get a
            // type entry when it is passed to ScriptValues.outputs.
            var updates = (Map<?, ?>) java(args.arg(2));
            var types = new LinkedHashMap<String, String>();
            for (var key : updates.keySet()) if (key instanceof String name
                    && portData.getCompound("DynamicOutputs").contains(name)) types.put(name, "any");
            ScriptValues.outputs(updates, types).forEach((name, value) -> {
                // A value equal to the stored one records no change. A new value cancels any
                // pending removal of that name.
                if (!value.equals(values.put(name, value))) {
                    changed.put(name, value);
                    removed.remove(name);
                }
            });
            // The third argument's values name outputs to remove. Only names that actually held a
            // value are reported as removed.
            for (var value : ((Map<?, ?>) java(args.arg(3))).values()) if (value instanceof String name
                    && values.remove(name) != null) {
                changed.remove(name);
                removed.add(name);
            }
            return LuaValue.NIL;
        }));
        bridge.set("pulse", fn(args -> {
            var output = args.arg1().checkjstring();
            // Pulses are allowed only on declared execution outputs, and are capped at MAX_QUEUE
            // with a Lua error.
            if (!portData.getCompound("LuaExecOutputs").contains(output))
                throw new LuaError("Unknown execution output");
            if (pulses.size() >= MAX_QUEUE) throw new LuaError("Too many execution pulses");
            pulses.add(new ScriptExecPulse(id, registered.revision(), output, values));
            return LuaValue.NIL;
        }));
        bridge.set("port", fn(args -> {
            var name = args.arg1().checkjstring();
            var add = args.arg(2).checkboolean();
            var flow = args.arg(3).checkboolean();
            var output = args.arg(4).checkboolean();
            // The fifth argument defaults to 0 and is passed with the source to find the requested
            // declaration.
            var requestedDeclaration = ScriptPortDeclarations.at(
                    registered.source(), args.arg(5).optint(0), add, flow, name);
            var before = ScriptPorts.snapshot(portData);
            ScriptPorts.programmatic(portData, name, add, flow, output, requestedDeclaration);
            // A change is queued only when the port snapshot actually differs, so a repeated
            // declaration queues nothing.
            if (!before.equals(ScriptPorts.snapshot(portData))) {
                if (ports.size() >= MAX_QUEUE) throw new LuaError("Too many port changes");
                ports.add(new ScriptPortChange(
                        id, registered.revision(), name, add, flow, output,
                        requestedDeclaration));
            }
            // Adding a data output drops any value stored under that name and reports it as
            // removed.
            if (add && !flow && output) {
                values.remove(name);
                changed.remove(name);
                removed.add(name);
            }
            return LuaValue.NIL;
        }));
        globals.set("__gng_script", bridge);
        var api = new LuaTable();
        var size = LuaRuntimeConfig.terminalSize();
        api.set("terminalWidth", size.width());
        api.set("terminalHeight", size.height());
        // Stores the function captureTerminal will call; it replaces any earlier one.
        api.set("capture",
                fn(args -> {
                    terminalCapture = args.arg1().checkfunction();
                    return LuaValue.NIL;
                }));
        // Returns width and height for a known monitor, or nil for an unknown one.
        api.set("terminalSize", fn(args -> {
            var value = displaySizes.get(args.arg1().checkjstring());
            return value == null ? LuaValue.NIL
                    : LuaValue.varargsOf(new LuaValue[]{
                    LuaValue.valueOf(value[0]), LuaValue.valueOf(value[1])});
        }));
        api.set("call", fn(args -> {
            // Arguments from the third onward are converted with one shared node count and seen
            // set, so the limits apply to the whole call. The returned id matches the later
            // __lua_call reply.
            if (calls.size() >= MAX_QUEUE) throw new LuaError("Too many device calls");
            List<Object> values = new ArrayList<>();
            int[] nodes = {0};
            var seen = new IdentityHashMap<LuaValue, Boolean>();
            for (var i = 3; i <= args.narg(); i++) values.add(java(args.arg(i), 0, nodes, seen));
            var id = ++callId;
            calls.add(new Call(id, args.arg1().checkjstring(),
                    args.arg(2).checkjstring(), values));
            return LuaValue.valueOf(id);
        }));
        // Every list in a device entry is sorted, so Lua sees a stable order.
        api.set("devices", fn(args -> lua(devices.stream()
                .map(device -> Map.of(
                        "name", device.name(), "type", device.type(),
                        "types", device.types().stream().sorted().toList(),
                        "aliases", device.aliases().stream().sorted().toList(),
                        "references", device.references().stream().sorted().toList(),
                        "methods", device.methods().stream().sorted().toList()))
                .toList())));
        // Clock reports seconds at 20 ticks each; for example, tick 50 gives 2.5.
        api.set("clock", fn(args -> LuaValue.valueOf(tick / 20.0)));
        api.set("dayTicks", fn(args -> LuaValue.valueOf(dayTicks)));
        api.set("epoch", fn(args -> LuaValue.valueOf(epoch)));
        api.set("position", fn(args -> LuaValue.varargsOf(new LuaValue[]{
                LuaValue.valueOf(position[0]), LuaValue.valueOf(position[1]),
                LuaValue.valueOf(position[2])})));
        // The masked UUID hash is non-negative and matches the sender id used for rednet.
        api.set("id", LuaValue.valueOf(id.hashCode() & 0x7fff_ffff));
        api.set("resource", fn(args -> lua(host.resource(args.arg1().checkjstring()))));
        api.set("timer", fn(args -> {
            var seconds = args.arg1().checkdouble();
            if (!Double.isFinite(seconds) || timers.size() >= MAX_QUEUE)
                throw new LuaError("Invalid timer or too many timers");
            var id = ++timerId;
            // The due tick is at least one tick ahead. For example, 0.12 seconds gives ceil(2.4) =
            // 3, so a timer set during tick 10 fires on tick 13. Zero or negative delays fire on
            // the next tick.
            timers.put(id, tick + Math.max(1, (long) Math.ceil(seconds * 20)));
            return LuaValue.valueOf(id);
        }));
        api.set("cancelTimer", fn(args -> {
            // Unknown ids are ignored.
            timers.remove(args.arg1().checkint());
            return LuaValue.NIL;
        }));
        api.set("parseJSON", fn(args -> {
            var source = args.arg1().checkjstring();
            if (source.length() > 32_768) throw new LuaError("JSON exceeds its size limit");
            try {
                // Parse failures and conversion limits, including nesting deeper than 16, surface
                // as RuntimeExceptions and become nil plus an "Invalid JSON" message.
                return lua(json(JsonParser.parseString(source), 0));
            } catch (RuntimeException exception) {
                return LuaValue.varargsOf(new LuaValue[]{LuaValue.NIL,
                        LuaValue.valueOf("Invalid JSON: " + exception.getMessage())});
            }
        }));
        globals.set("__lua_host", api);
        try {
            // terminal.lua's result is stored as __lua_terminal before fallback.lua runs.
            // runtime.lua is compiled into the coroutine without being run.
            globals.set("__lua_terminal",
                    globals.load(resource("terminal.lua"), "@terminal").call());
            globals.load(resource("fallback.lua"), "@fallback").call();
            thread = new LuaThread(globals, globals.load(resource("runtime.lua"), "@runtime"));
        } catch (RuntimeException exception) {
            // A load failure records a startup error and leaves thread null, so tick does nothing
            // until the next restart.
            complete(registered.revision(), exception.getMessage(), true, "startup");
            thread = null;
        }
    }

    /**
     * The capture function returns the main frame first and a table mapping display names to
     * frames second. Only frames that differ from the stored ones are queued for the host.
     */
    private void captureTerminal() {
        if (terminalCapture == null) return;
        var result = terminalCapture.invoke();
        terminal = snapshot(result.arg1());
        var displays = result.arg(2);
        var key = LuaValue.NIL;
        var active = new LinkedHashSet<String>();
        while (true) {
            var pair = displays.next(key);
            if ((key = pair.arg1()).isnil()) break;
            var name = key.checkjstring();
            var frame = snapshot(pair.arg(2));
            active.add(name);
            // A nil frame keeps its name active but records nothing, so the previous frame for
            // that name stays.
            if (frame != null && !frame.equals(displayFrames.put(name, frame)))
                changedDisplays.put(name, frame);
        }
        // Displays missing from this capture are dropped and queued with null so the host removes
        // them.
        displayFrames.keySet().removeIf(name -> {
            if (active.contains(name)) return false;
            changedDisplays.put(name, null);
            return true;
        });
    }

    /**
     * Text rows are read from raw bytes as ISO-8859-1, so each byte becomes exactly one char,
     * including values above 127. The palette always has 16 entries, while the hex rows and
     * cursorHex are optional.
     */
    private static ScriptTerminal snapshot(LuaValue frame) {
        if (frame.isnil()) return null;
        List<String> text = new ArrayList<>(), foreground = new ArrayList<>(), background = new ArrayList<>();
        List<Integer> palette = new ArrayList<>();
        var width = frame.get("width").checkint();
        var height = frame.get("height").checkint();
        for (var row = 1; row <= height; row++) {
            var value = frame.get("text").get(row).checkstring();
            text.add(new String(value.m_bytes, value.m_offset, value.m_length,
                    StandardCharsets.ISO_8859_1));
            foreground.add(frame.get("foreground").get(row).checkjstring());
            background.add(frame.get("background").get(row).checkjstring());
        }
        for (var color = 1; color <= 16; color++)
            palette.add(frame.get("palette").get(color).checkint());
        return new ScriptTerminal(width, height, text, foreground, background, palette,
                frame.get("cursorX").checkint(), frame.get("cursorY").checkint(),
                frame.get("blink").checkboolean(), frame.get("cursorColor").checkint(),
                rows(frame.get("foregroundHex"), height),
                rows(frame.get("backgroundHex"), height),
                frame.get("cursorHex").optjstring(""));
    }

    /**
     * An absent table yields an empty list rather than height rows.
     */
    private static List<String> rows(LuaValue value, int height) {
        if (value.isnil()) return List.of();
        List<String> result = new ArrayList<>();
        for (var row = 1; row <= height; row++) result.add(value.get(row).checkjstring());
        return result;
    }

    /**
     * A pending handler request wins over registered. Nil is returned when nothing new is waiting,
     * meaning the registered request has already been synchronized.
     */
    private LuaValue next() {
        var request = pending == null ? registered : pending;
        if (request == null || synchronizedRequest == request && pending == null) return LuaValue.NIL;
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("revision", request.revision());
        // Consuming pending here is what moves a pulse from accepted to running.
        if (pending != null) {
            pending = null;
            handlerRunning = true;
            value.put("run", true);
            value.put("exec", pendingPort);
        }
        var update = ScriptUpdate.between(synchronizedRequest, request);
        // The source, autoStart and retained values are sent only on the first synchronization or
        // when the source changed. persistent is reset, so retention must be requested again for
        // each load.
        if (synchronizedRequest == null || update.source() != null) {
            value.put("source", LuaScripts.function(request.source()));
            value.put("autoStart", request.autoStart());
            Map<String, Object> retained = new LinkedHashMap<>();
            if (persistent)
                values.forEach((name, retainedValue) -> retained.put(name, ScriptValues.encode(retainedValue)));
            value.put("retained", retained);
            persistent = false;
            mainRunning = request.autoStart();
        }
        if (update.outputs() != null) {
            Map<String, Object> defaults = new LinkedHashMap<>();
            update.outputs().forEach((name, type) -> defaults.put(name, ScriptValues.defaultValue(type)));
            value.put("defaults", defaults);
        }
        // Input values, removed names and the exec port flags are sent on every synchronization,
        // even when unchanged.
        Map<String, Object> inputs = new LinkedHashMap<>();
        update.inputs().forEach((name, inputValue) -> inputs.put(name, ScriptValues.encode(inputValue)));
        value.put("inputs", inputs);
        value.put("removed", update.removed().stream().toList());
        value.put("execInputs", flags(request.execInputs()));
        value.put("execOutputs", flags(request.execOutputs()));
        // Recording the request makes the next call return nil until register or submit supplies a
        // new one.
        synchronizedRequest = request;
        return lua(value);
    }

    /**
     * Turns a set into a map of name to true, so Lua receives the names as table keys.
     */
    private static Map<String, Boolean> flags(Set<String> names) {
        var result = new LinkedHashMap<String, Boolean>();
        names.forEach(name -> result.put(name, true));
        return result;
    }

    private void resume(Object[] eventValue) {
        try {
            var values = new LuaValue[eventValue.length];
            for (var i = 0; i < values.length; i++) values[i] = lua(eventValue[i]);
            // char and paste text is rebuilt from ISO-8859-1 bytes, so each char becomes one byte
            // instead of going through the String conversion in lua().
            if (eventValue.length > 1 && Set.of("char", "paste").contains(Objects.toString(eventValue[0]))
                    && eventValue[1] instanceof String text)
                values[1] = LuaValue.valueOf(text.getBytes(StandardCharsets.ISO_8859_1));
            var result = thread.resume(LuaValue.varargsOf(values));
            // A false resume result, or a coroutine that finished normally, ends the session. The
            // error is recorded against startup, the thread is cleared and initialized is forced
            // true.
            if (!result.arg1().toboolean() || "dead".equals(thread.getStatus())) {
                var error = result.arg1().toboolean() ? "Script scheduler stopped" : result.arg(2).tojstring();
                complete(registered.revision(), error, true, "startup");
                thread = null;
                mainRunning = false;
                handlerRunning = false;
                initialized = true;
            }
        } catch (RuntimeException | StackOverflowError exception) {
            // A StackOverflowError usually has no message, which is why the recursion-limit text
            // is used as the fallback.
            complete(registered.revision(), Objects.toString(exception.getMessage(),
                    "Script exceeded its recursion limit"), true, "startup");
            thread = null;
            mainRunning = false;
            handlerRunning = false;
            initialized = true;
        }
    }

    private void complete(long revision, String error, boolean executed, String port) {
        // Results drop the oldest entry at MAX_QUEUE. A null error is recorded as an empty string,
        // and sequence increases by one for every result.
        if (results.size() >= MAX_QUEUE) results.removeFirst();
        results.add(new ScriptResult(id, revision, values, error == null ? "" : error,
                executed, ++sequence, port));
    }

    private void event(Object... value) {
        if (closed) return;
        // The oldest event is dropped once the queue holds MAX_QUEUE entries.
        if (events.size() >= MAX_QUEUE) events.removeFirst();
        events.add(value);
    }

    private void stop() {
        // cancelled is set first, so any coroutine resumed with "terminate" aborts on its next
        // instruction through the hook.
        cancelled.set(true);
        if (thread != null && "suspended".equals(thread.getStatus()))
            thread.resume(LuaValue.valueOf("terminate"));
        for (var worker : workers) if ("suspended".equals(worker.getStatus()))
            worker.resume(LuaValue.valueOf("terminate"));
        workers.clear();
        thread = null;
        globals = null;
        synchronizedRequest = pending = null;
        terminalCapture = null;
        terminal = null;
        // Removals are queued in changedDisplays, which is not cleared here, so the host learns on
        // the next tick that the displays are gone.
        displayFrames.keySet().forEach(name -> changedDisplays.put(name, null));
        displayFrames.clear();
        displaySizes.clear();
        started = initialized = mainRunning = handlerRunning = false;
        events.clear();
        messages.clear();
        calls.clear();
        timers.clear();
        results.clear();
        pulses.clear();
        ports.clear();
        changed.clear();
        removed.clear();
        // Unfinished HTTP futures are cancelled and forgotten, so no reply from the old source
        // reaches a new one.
        requests.values().forEach(request -> request.cancel(true));
        requests.clear();
        asynchronousRequests.clear();
    }

    private static String resource(String name) {
        // The resource is resolved relative to ScriptSession's package and decoded as UTF-8. A
        // missing resource or a read failure becomes an IllegalStateException.
        try (InputStream stream = ScriptSession.class.getResourceAsStream(name)) {
            if (stream == null) throw new IllegalStateException("Missing Lua resource " + name);
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Lua resource " + name, exception);
        }
    }

    /**
     * Copies every key of the original string table into a new table, then wraps its rep.
     */
    private static LuaValue protectedStrings(LuaValue original) {
        var result = new LuaTable();
        for (var key = LuaValue.NIL;;) {
            var pair = original.next(key);
            if ((key = pair.arg1()).isnil()) break;
            result.set(key, pair.arg(2));
        }
        boundRepeat(result);
        return result;
    }

    private static void boundRepeat(LuaValue table) {
        var original = table.get("rep");
        // Skips an already wrapped rep, so wrapping twice never stacks checks.
        if (original instanceof BoundedRepeat) return;
        table.set("rep", new BoundedRepeat(original));
    }

    /**
     * Checks the final length before delegating to the original rep. For example, rep("ab", 3,
     * ",") gives 2*3 + 1*2 = 8 characters; more than 32768 repetitions, or a longer result, raises
     * a Lua error. Negative counts are treated as zero.
     */
    private static final class BoundedRepeat extends VarArgFunction {
        private final LuaValue original;

        private BoundedRepeat(LuaValue original) {
            this.original = original;
        }

        @Override
        public Varargs invoke(Varargs args) {
            var repetitions = Math.max(0, args.arg(2).checklong());
            var length = args.arg1().checkstring().rawlen();
            var separator = args.arg(3).isnil() ? 0
                    : args.arg(3).checkstring().rawlen();
            if (repetitions > 32_768 || length * repetitions
                    + separator * Math.max(0, repetitions - 1) > 32_768)
                throw new LuaError("Script text exceeds 32768 characters");
            return original.invoke(args);
        }
    }

    /**
     * Thrown from the instruction hook when the budget runs out or the session is cancelled.
     */
    private static final class ExecutionStopped extends Error {
        private ExecutionStopped() {
            super("Script exceeded its execution budget");
        }
    }

    /**
     * Wraps a Java lambda as a Lua function. IllegalArgumentException, such as a conversion limit
     * from lua(), is rethrown as LuaError so the script sees a normal error.
     */
    private static VarArgFunction fn(Function<Varargs, Varargs> func) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                try {
                    return func.apply(args);
                } catch (IllegalArgumentException exception) {
                    throw new LuaError(exception.getMessage());
                }
            }
        };
    }

    /**
     * A queued host call; id is the value returned to Lua and echoed in the __lua_call reply.
     */
    private record Call(long id, String name, String method, List<Object> args) {}
    private static Object json(JsonElement value, int depth) {
        // Nesting deeper than 16 is rejected. Every JSON number becomes a double, and JSON null
        // becomes null, which lua() turns into nil.
        if (depth > 16) throw new IllegalArgumentException("JSON exceeds the table limit");
        if (value.isJsonNull()) return null;
        if (value.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            value.getAsJsonArray().forEach(item -> values.add(json(item, depth + 1)));
            return values;
        }
        if (value.isJsonObject()) {
            Map<String, Object> values = new LinkedHashMap<>();
            value.getAsJsonObject().entrySet()
                    .forEach(item -> values.put(item.getKey(), json(item.getValue(), depth + 1)));
            return values;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean()
                : primitive.isNumber() ? primitive.getAsDouble() : primitive.getAsString();
    }

    private static LuaValue lua(Object value) {
        // Each top-level conversion starts with fresh depth, node and cycle limits.
        return lua(value, 0, new int[]{0}, new IdentityHashMap<>());
    }

    private static LuaValue lua(Object value, int depth, int[] nodes, IdentityHashMap<Object, Boolean> active) {
        // Depth above 16, or more than 4096 converted values in total, aborts the conversion.
        // Scalars are checked for finiteness and for length.
        if (depth > 16 || ++nodes[0] > 4_096)
            throw new IllegalArgumentException("Host values exceed the table limit");
        if (value == null) return LuaValue.NIL;
        if (value instanceof Boolean b) return LuaValue.valueOf(b);
        if (value instanceof Number n) {
            if (!Double.isFinite(n.doubleValue()))
                throw new IllegalArgumentException("Host numbers must be finite");
            return LuaValue.valueOf(n.doubleValue());
        }
        if (value instanceof String s) {
            if (s.length() > 32_768) throw new IllegalArgumentException("Host text exceeds 32768 characters");
            return LuaValue.valueOf(s);
        }
        // Containers are tracked only while they are on the current path and are removed in
        // finally. A shared but non-cyclic sub-value may therefore appear twice, while a true
        // cycle throws.
        if (active.put(value, true) != null)
            throw new IllegalArgumentException("Host values cannot contain cycles");
        try {
            var table = new LuaTable();
            if (value instanceof Object[] values) {
                for (var i = 0; i < values.length; i++)
                    table.set(i + 1, lua(values[i], depth + 1, nodes, active));
                // Object arrays also get an n field holding their length, while lists are only
                // indexed from 1.
                table.set("n", values.length);
            } else if (value instanceof List<?> values) {
                for (var i = 0; i < values.size(); i++)
                    table.set(i + 1, lua(values.get(i), depth + 1, nodes, active));
            } else if (value instanceof Map<?, ?> values) {
                for (var item : values.entrySet())
                    table.set(lua(item.getKey(), depth + 1, nodes, active),
                            lua(item.getValue(), depth + 1, nodes, active));
            } else throw new IllegalArgumentException("Unsupported host value");
            return table;
        } finally {
            active.remove(value);
        }
    }

    private static Object java(LuaValue value) {
        return java(value, 0, new int[]{0}, new IdentityHashMap<>());
    }

    /**
     * Applies the same depth and node limits as lua(). Strings that are valid UTF-8 are decoded
     * normally; others map each byte to one char.
     */
    private static Object java(LuaValue value, int depth, int[] nodes, IdentityHashMap<LuaValue, Boolean> active) {
        if (depth > 16 || ++nodes[0] > 4_096)
            throw new LuaError("Script values exceed the table limit");
        if (value.isnil()) return null;
        if (value.isboolean()) return value.toboolean();
        if (value.type() == LuaValue.TNUMBER) {
            if (!Double.isFinite(value.todouble())) throw new LuaError("Script numbers must be finite");
            return value.todouble();
        }
        if (value.type() == LuaValue.TSTRING) {
            if (value.rawlen() > 32_768) throw new LuaError("Script text exceeds 32768 characters");
            LuaString text = value.checkstring();
            return text.isValidUtf8() ? text.tojstring() : new String(text.m_bytes, text.m_offset,
                    text.m_length, StandardCharsets.ISO_8859_1);
        }
        // Tables become LinkedHashMaps whose keys must be strings or numbers, so array-like tables
        // come back with double keys such as 1.0. A table already on the current path falls
        // through to the error below, and so do functions and userdata.
        if (value.istable() && active.put(value, true) == null) {
            try {
                var values = new LinkedHashMap<Object, Object>();
                var key = LuaValue.NIL;
                for (;;) {
                    var pair = value.next(key);
                    if ((key = pair.arg1()).isnil()) break;
                    if (key.type() != LuaValue.TSTRING && key.type() != LuaValue.TNUMBER)
                        throw new LuaError("Invalid table key");
                    values.put(java(key, depth + 1, nodes, active),
                            java(pair.arg(2), depth + 1, nodes, active));
                }
                return values;
            } finally {
                active.remove(value);
            }
        }
        throw new LuaError("Unsupported or recursive script value");
    }
}
