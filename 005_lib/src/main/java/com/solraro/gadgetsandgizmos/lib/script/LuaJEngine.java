/*
 * Runs one Lua script session on LuaJ inside a single main coroutine that the host's tick drives.
 * Lua reaches Java through two tables: the __gng_script bridge and the __lua_host API. Device,
 * HTTP, WebSocket, rednet and addon requests from Lua are queued, started on the next tick(), and
 * their finished futures, due timers and socket messages come back as queued event arrays that
 * resume the coroutine. Every Lua instruction draws on an instruction budget that is refilled each
 * tick, and stop() sets a cancel flag so the next instruction throws. Results, exec pulses, port
 * changes and output deltas collect in queues that the caller drains through the poll methods.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solraro.gadgetsandgizmos.lib.config.LuaNetworkConfig;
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

/**
 * One instance per session UUID. Every register or submit request must carry that UUID, and all
 * queues below belong to the VM that the latest start() built.
 */
public final class LuaJEngine implements ScriptSession {
	/**
	 * Instructions allowed per tick; onInstruction decrements it and stops the script once it goes
	 * below zero.
	 */
	private static final int LIMIT = 1_000_000;
	/**
	 * Cap shared by most queues; events, messages and results drop their oldest entry when full,
	 * while the other queues make the requesting call fail.
	 */
	private static final int MAX_QUEUE = 128;

	private final UUID id;
	private final ScriptHost host;
	/**
	 * Holds the port schema compounds (DynamicInputs, DynamicOutputs, LuaExecInputs,
	 * LuaExecOutputs) plus declared-port bookkeeping; it is rebuilt from scratch on every restart.
	 */
	private final CompoundTag portData = new CompoundTag();
	/**
	 * Current output values; changed and removed are the pending delta for pollOutput, and every
	 * update removes a name from one map when adding it to the other, so a name never sits in
	 * both.
	 */
	private final Map<String, GraphValue> values = new LinkedHashMap<>();
	private final Map<String, GraphValue> changed = new LinkedHashMap<>();
	private final Set<String> removed = new LinkedHashSet<>();
	/**
	 * Finished-run reports, oldest dropped past MAX_QUEUE.
	 */
	private final ArrayDeque<ScriptResult> results = new ArrayDeque<>();
	private final ArrayDeque<ScriptExecPulse> pulses = new ArrayDeque<>();
	private final ArrayDeque<ScriptPortChange> ports = new ArrayDeque<>();
	/**
	 * Event arrays waiting to be resumed into the main coroutine; at most 32 are delivered per
	 * tick.
	 */
	private final ArrayDeque<Object[]> events = new ArrayDeque<>();
	/**
	 * Rednet messages held back until the script reports it is waiting for "*" or
	 * "rednet_message".
	 */
	private final ArrayDeque<Object[]> messages = new ArrayDeque<>();
	/**
	 * Requests made through __lua_host.call, started on the next tick.
	 */
	private final ArrayDeque<Call> calls = new ArrayDeque<>();
	/**
	 * Timer id mapped to the tick number at which it fires.
	 */
	private final Map<Integer, Long> timers = new LinkedHashMap<>();
	/**
	 * In-flight HTTP futures keyed by call id; ids also present in asynchronousRequests report
	 * through http_success or http_failure events carrying their URL instead of a __lua_call
	 * reply.
	 */
	private final Map<Long, CompletableFuture<ScriptHttp.Response>> requests = new LinkedHashMap<>();
	private final Map<Long, String> asynchronousRequests = new HashMap<>();
	private final Map<Long, String> asynchronousChecks = new HashMap<>();
	/**
	 * WebSockets still connecting, keyed by call id; once connected they move to sockets under the
	 * same id, which becomes the handle Lua uses.
	 */
	private final Map<Long, Opening> openingSockets = new LinkedHashMap<>();
	private final Map<Long, ScriptWebSocket> sockets = new LinkedHashMap<>();
	private final Map<Long, String> socketUrls = new HashMap<>();
	/**
	 * Futures for device calls, URL checks, WebSocket sends and addon functions, keyed by the call
	 * id that Lua waits on.
	 */
	private final Map<Long, CompletableFuture<Object[]>> nativeCalls = new LinkedHashMap<>();
	/**
	 * Addon function invocations queued from Lua and started on the next tick.
	 */
	private final ArrayDeque<FunctionCall> functions = new ArrayDeque<>();
	/**
	 * Requested in start(); tick() does not resume the script until it completes.
	 */
	private CompletableFuture<ScriptEnvironment> environment;
	/**
	 * Coroutines created through the replaced coroutine.create, kept so they can be counted and
	 * terminated.
	 */
	private final Set<LuaThread> workers = new LinkedHashSet<>();
	private final AtomicInteger budget = new AtomicInteger();
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private List<ScriptDevice> devices = List.of();
	/**
	 * registered is the latest request, synchronizedRequest is the one last sent to Lua by next(),
	 * and pending is a request whose exec pulse Lua has not picked up yet.
	 */
	private ScriptRequest registered;
	private ScriptRequest synchronizedRequest;
	private ScriptRequest pending;
	private String pendingPort;
	private Globals globals;
	private LuaTable hostApi;
	private LuaValue terminalCapture;
	private ScriptTerminal terminal;
	private final Map<String, ScriptTerminal> displayFrames = new LinkedHashMap<>();
	private final Map<String, ScriptTerminal> changedDisplays = new LinkedHashMap<>();
	private final Map<String, int[]> displaySizes = new LinkedHashMap<>();
	/**
	 * Main coroutine running runtime.lua; it is null before start(), after stop(), and after the
	 * script dies or fails.
	 */
	private LuaThread thread;

	/**
	 * Nanoseconds spent inside resume since the last drainLoadNanos call.
	 */
	private long vmNanos;
	/**
	 * Counts ticks after the environment is ready; stop() does not reset it, so timers and clock
	 * stay relative to the same counter across restarts.
	 */
	private long tick;
	private long sequence;
	/**
	 * One counter for device calls and addon calls, so a __lua_call reply id matches exactly one
	 * waiting request.
	 */
	private long callId;
	private long dayTicks;
	private long epoch;
	private double[] position = {0, 0, 0};
	private int timerId;
	private boolean closed;
	private boolean started;
	private boolean initialized;
	private boolean mainRunning;
	private boolean handlerRunning;

	/**
	 * Set from Lua through bridge.persistence; a restart keeps values while it is true, and next()
	 * sends those values as retained and then clears the flag.
	 */
	private boolean persistent;

	/**
	 * Uses an anonymous ScriptHost that overrides nothing, so every host call uses the interface's
	 * default methods.
	 */
	public LuaJEngine(UUID id) {
		this(id, new ScriptHost() {
		});
	}

	public LuaJEngine(UUID id, ScriptHost host) {
		this.id = Objects.requireNonNull(id);
		this.host = Objects.requireNonNull(host);
	}

	/**
	 * Checks that LuaJ can compile and run a trivial chunk.
	 */
	public static void verifyRuntime() {
		// Builds a standalone Globals that is never used by a session; the check fails by
		// exception, either from checkint on a non-integer result or from the explicit mismatch.
		Globals globals = new Globals();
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
		if (globals.load("return 1 + 1", "@runtime-check").call().checkint() != 2)
			throw new IllegalStateException("LuaJ verification failed");
	}

	@Override
	public void register(ScriptRequest req) {
		// Requests after close() are ignored silently.
		if (closed) return;
		if (!id.equals(req.id())) throw new IllegalArgumentException("Script request belongs to another session");
		ScriptRequest prev = registered;
		// A restart happens on the first registration, a source change or an autoStart change; for
		// example, the same source with one more input only runs the schema diff below and wakes
		// the script.
		boolean restart = prev == null || !prev.source().equals(req.source()) || prev.autoStart() != req.autoStart();
		if (restart) {
			stop();
			if (!persistent) values.clear();
			// The copy is taken before the keys are cleared so that declared ports can be restored
			// afterwards.
			CompoundTag before = portData.copy();
			// Keys are collected into a list first so that removals do not modify the key set
			// while it is being iterated.
			portData.getAllKeys().stream().toList().forEach(portData::remove);
			// With a null previous request and an emptied portData, every declared port is added
			// fresh.
			schema(req, null);
			// Keep declared ports across a source change and reconcile them with the new source.
			if (prev != null) {
				portData.put("LuaDeclaredPorts", before.getCompound("LuaDeclaredPorts").copy());
				ScriptPorts.reconcile(portData, prev.source(), req.source());
			}
			portData.putBoolean("LuaPortOwnershipTracked", true);
		} else schema(req, prev);
		registered = req;
		// A restart builds a new VM; otherwise a __gng_script event resumes the running script so
		// it can fetch the change through bridge.next.
		if (restart) start();
		else event("__gng_script");
	}

	@Override
	public void submit(ScriptRequest req) {
		register(req);
	}

	@Override
	public void submit(ScriptRequest req, String port) {
		// This check runs before register, so a pulse for a port that is not currently accepted
		// does not register the request either.
		if (!acceptsPulse(port)) return;
		register(req);
		// next() consumes pending: it marks the handler as running and tells Lua which exec port
		// fired.
		pending = req;
		pendingPort = port;
		event("__gng_script");
	}

	@Override
	public boolean acceptsPulse(String port) {
		// Requires a live coroutine that Lua has reported as initialized, no handler in progress,
		// no pulse already waiting, and a port declared as an exec input.
		return !closed && thread != null && initialized && !handlerRunning && pending == null
				&& portData.getCompound("LuaExecInputs").contains(port);
	}

	// Returns and resets the time spent resuming the Lua VM.
	@Override
	public long drainLoadNanos() {
		long value = vmNanos;
		vmNanos = 0;
		return value;
	}

	@Override
	public boolean running() {
		// Also counts as running while the coroutine exists but has not had its first resume, that
		// is, while waiting for the environment.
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
		// The terminal snapshot is needed because the input arguments are computed against its
		// width and height.
		if (closed || thread == null || terminal == null) return false;
		Object[] args = input.arguments(terminal.width(), terminal.height());
		// The event name goes first, followed by the input's arguments.
		Object[] event = new Object[args.length + 1];
		event[0] = input.event();
		System.arraycopy(args, 0, event, 1, args.length);
		event(event);
		return true;
	}

	@Override
	public boolean monitorInput(String name, ScriptInput input) {
		ScriptTerminal frame = displayFrames.get(name);
		if (closed || thread == null || frame == null
				|| !Set.of("click", "drag", "release").contains(input.action())) return false;
		Object[] args = input.arguments(frame.width(), frame.height());
		// A click produces two events: monitor_touch with the second and third arguments, then
		// monitor_click with all three.
		if ("click".equals(input.action())) event("monitor_touch", name, args[1], args[2]);
		event("click".equals(input.action()) ? "monitor_click"
				: "drag".equals(input.action()) ? "monitor_drag" : "monitor_up", name, args[0], args[1], args[2]);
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
		// Returns null when there is nothing to report; otherwise both pending collections are
		// cleared once the change object is built.
		if (registered == null || changed.isEmpty() && removed.isEmpty()) return null;
		ScriptOutputChange result = new ScriptOutputChange(id, registered.revision(), changed, removed);
		changed.clear();
		removed.clear();
		return result;
	}

	@Override
	public void namedEvent(String name, GraphValue value) {
		event("gng_named_event", name, ScriptValues.encode(value));
	}

	@Override
	public void rednetMessage(int sender, String protocol, GraphValue value) {
		// Rednet messages reach only registered autoStart scripts.
		if (closed || registered == null || !registered.autoStart()) return;
		if (messages.size() >= MAX_QUEUE) messages.removeFirst();
		messages.add(new Object[] { "rednet_message", sender, ScriptValues.encode(value), protocol });
		// The message stays in messages; this event only resumes the script, and the waiting
		// callback moves messages into the event queue.
		event("__gng_script");
	}

	@Override
	public void tick() {
		if (closed || thread == null) return;
		host.tick();
		// Drains at most 128 host events per tick so a flooding host cannot keep this loop going.
		for (int i = 0; i < MAX_QUEUE; i++) {
			Object[] event = host.pollEvent();
			if (event == null) break;
			event(event);
		}
		// The first ticks after start() return here until the environment future completes, so the
		// script has not been resumed yet.
		if (!started) {
			if (!environment.isDone()) return;
			try {
				ScriptEnvironment supplied = environment.join();
				// A supplied global replaces an absent one, and fs is always replaced; for an
				// existing table, only keys it lacks are added, so a supplied string.foo is added
				// but a supplied string.rep never replaces the bounded one.
				supplied.globals().forEach((name, value) -> {
					LuaValue previous = globals.get(name);
					LuaValue suppliedApi = lua(value);
					if (name.equals("fs") || previous.isnil()) globals.set(name, suppliedApi);
					else if (previous.istable() && suppliedApi.istable()) {
						for (LuaValue key = LuaValue.NIL;;) {
							Varargs next = suppliedApi.next(key);
							key = next.arg1();
							if (key.isnil()) break;
							if (previous.get(key).isnil()) previous.set(key, next.arg(2));
						}
					}
				});
				globals.get("__gng_script")
						.set("addonApis", fn(args -> lua(supplied.globals().keySet().stream().toList())));
				hostApi.set("modules", lua(supplied.modules()));
				// When fs is supplied, io.open is pointed at fs.open so both open files the same
				// way.
				if (supplied.globals().containsKey("fs"))
					globals.get("io").set("open", globals.get("fs").get("open"));
				// Mount the persistent file layer over fs before the terminal OS starts.
				globals.load(resource("persistent_files.lua"), "@persistent-files").call(hostApi, globals.get("fs"));
			} catch (RuntimeException error) {
				stop();
				complete(registered.revision(),
						Objects.toString(error.getCause() == null ? error.getMessage() : error.getCause().getMessage(),
								"Cannot load addon APIs"),
						true, "startup");
				return;
			}
		}
		// The tick counter advances only after the environment is ready, so timers cannot fire
		// before the script's first resume.
		tick++;
		dayTicks = host.dayTicks();
		epoch = System.currentTimeMillis();
		position = host.position().clone();
		devices = List.copyOf(host.devices());
		for (ScriptDevice device : devices)
			if ("monitor".equals(device.type())) {
				int[] size = host.terminalSize(device.name());
				// An invalid or missing size falls back to 51 by 19 and then goes through the
				// configured monitor size.
				if (size == null || size.length != 2 || size[0] <= 0 || size[1] <= 0)
					size = new int[] { 51, 19 };
				ScriptTerminalSize configured = LuaRuntimeConfig.monitorSize(size[0], size[1]);
				size = new int[] { configured.width(), configured.height() };
				int[] prev = displaySizes.put(device.name(), size.clone());
				// A resize event is sent only when a size was known before and it changed; a newly
				// seen monitor produces none.
				if (prev != null && !Arrays.equals(prev, size))
					event("monitor_resize", device.name());
			}
		Set<String> names = devices.stream().map(ScriptDevice::name).collect(Collectors.toSet());
		// Drops sizes for devices the host no longer reports.
		displaySizes.keySet().removeIf(name -> !names.contains(name));
		// Handles exactly the calls queued before this loop; Lua cannot add more until resume runs
		// later in this tick.
		for (int i = calls.size(); i > 0; i--) {
			Call call = calls.removeFirst();
			try {
				if ("__http".equals(call.name) || "__http_async".equals(call.name)) {
					if (requests.size() >= MAX_QUEUE)
						throw new ScriptException("Too many pending HTTP requests");
					Map<String, String> headers = new LinkedHashMap<>();
					// Argument indexes are shifted by two from Lua: get(2) is Lua argument 5, the
					// raw byte payload, and headers come only from a map at index 3.
					if (call.args.size() > 3 && call.args.get(3) instanceof Map<?, ?> map)
						map.forEach((key, value) -> headers.put(key.toString(), value.toString()));
					requests.put(call.id, host.request(new ScriptHttp.Request(
							(String) call.args.get(0), (String) call.args.get(1), null, headers,
							(byte[]) call.args.get(2), !Boolean.FALSE.equals(call.args.get(4)),
							((Number) call.args.get(5)).doubleValue())).toCompletableFuture());
					// The URL is remembered only for the async form, which reports through
					// http_success or http_failure events instead of a __lua_call reply.
					if ("__http_async".equals(call.name))
						asynchronousRequests.put(call.id, (String) call.args.getFirst());
					continue;
				} else if ("__http_check".equals(call.name) || "__http_check_async".equals(call.name)) {
					if (nativeCalls.size() >= MAX_QUEUE)
						throw new ScriptException("Too many pending network checks");
					String url = (String) call.args.getFirst();
					// handle turns a failed check into a normal result of false plus a message, so
					// the future itself always completes successfully.
					nativeCalls.put(call.id, host.checkUrl(url).handle((ignored, error) -> error == null
							? new Object[] { true }
							: new Object[] { false, failure(error, "URL is unavailable") }).toCompletableFuture());
					if ("__http_check_async".equals(call.name))
						asynchronousChecks.put(call.id, url);
					continue;
				} else if ("__websocket".equals(call.name) || "__websocket_async".equals(call.name)) {
					// At most 8 WebSockets, counting those still connecting.
					if (sockets.size() + openingSockets.size() >= 8)
						throw new ScriptException("Too many open WebSockets");
					Map<String, String> headers = new LinkedHashMap<>();
					if (call.args.get(1) instanceof Map<?, ?> map)
						map.forEach((key, value) -> headers.put(key.toString(), value.toString()));
					String url = (String) call.args.getFirst();
					openingSockets.put(call.id, new Opening(url, "__websocket_async".equals(call.name),
							host.websocket(new ScriptWebSocket.Request(url, headers,
									((Number) call.args.get(2)).doubleValue())).toCompletableFuture()));
					continue;
				} else if ("__websocket_send".equals(call.name) || "__websocket_close".equals(call.name)) {
					// The socket id is the call id of the request that opened it.
					long socketId = ((Number) call.args.getFirst()).longValue();
					ScriptWebSocket socket = sockets.get(socketId);
					if (socket == null) throw new ScriptException("WebSocket is closed");
					Object[] res;
					// A close is answered at once with an empty result; a send is answered later,
					// when its future completes.
					if ("__websocket_close".equals(call.name)) {
						socket.close();
						res = new Object[0];
					} else {
						if (nativeCalls.size() >= MAX_QUEUE)
							throw new ScriptException("Too many pending WebSocket sends");
						nativeCalls.put(call.id, socket
								.send((byte[]) call.args.get(1), Boolean.TRUE.equals(call.args.get(2)))
								.thenApply(ignored -> new Object[0]).toCompletableFuture());
						continue;
					}
					event("__lua_call", call.id, true, res);
					continue;
				} else if ("__rednet".equals(call.name)) {
					// Sends with the same nonnegative id that __lua_host.id reports; the first
					// argument is passed as an int only when it is numeric, and null otherwise.
					host.transmit(id, id.hashCode() & 0x7fffffff,
							call.args.get(0) instanceof Number number ? number.intValue() : null,
							(String) call.args.get(2), call.args.get(1));
					event("__lua_call", call.id, true, new Object[] { true });
					continue;
				} else if ("__print".equals(call.name)) {
					// Print output gets no reply event.
					host.output((String) call.args.getFirst());
					continue;
				}
				// Any other name is treated as a device method call through host.callAsync.
				if (nativeCalls.size() >= MAX_QUEUE) throw new ScriptException("Too many pending device calls");
				nativeCalls.put(call.id, host.callAsync(call.name, call.method, call.args).toCompletableFuture());
			} catch (Exception error) {
				// The async forms report failures through named events carrying the URL;
				// everything else fails the waiting __lua_call.
				if ("__http_async".equals(call.name))
					event("http_failure", call.args.getFirst(),
							Objects.toString(error.getMessage(), "HTTP request failed"));
				else if ("__websocket_async".equals(call.name))
					event("websocket_failure", call.args.getFirst(), failure(error, "WebSocket connection failed"));
				else if ("__http_check_async".equals(call.name))
					event("http_check", call.args.getFirst(), false,
							failure(error, "URL is unavailable"));
				else
					event("__lua_call", call.id, false,
						Objects.toString(error.getMessage(), "Device call failed"));
			}
		}
		while (!functions.isEmpty()) {
			FunctionCall call = functions.removeFirst();
			try {
				// Every queued addon function is started this tick; a synchronous throw fails that
				// one call immediately.
				nativeCalls.put(call.id, call.function.invoke(call.args).toCompletableFuture());
			} catch (RuntimeException error) {
				event("__lua_call", call.id, false, Objects.toString(error.getMessage(), "Addon call failed"));
			}
		}
		// Completed futures become reply events and are removed; an id found in asynchronousChecks
		// reports as http_check with the URL and the true or false flag instead.
		nativeCalls.entrySet().removeIf(entry -> {
			if (!entry.getValue().isDone()) return false;
			try {
				Object[] result = entry.getValue().join();
				String checkedUrl = asynchronousChecks.remove(entry.getKey());
				if (checkedUrl == null) {
					event("__lua_call", entry.getKey(), true,
							result);
				} else
					event("http_check", checkedUrl, result[0], result.length > 1 ? result[1] : null);
			} catch (RuntimeException error) {
				Throwable cause = error.getCause() == null ? error : error.getCause();
				event("__lua_call", entry.getKey(), false, Objects.toString(cause.getMessage(), "Addon call failed"));
			}
			return true;
		});
		requests.entrySet().removeIf(entry -> {
			if (!entry.getValue().isDone()) return false;
			// The async marker is removed before join so that it is cleared on both the success
			// and the failure path.
			String asyncUrl = asynchronousRequests.remove(entry.getKey());
			try {
				ScriptHttp.Response response = entry.getValue().join();
				if (asyncUrl == null) {
					event("__lua_call", entry.getKey(), true,
							new Object[] { response.code(), response.bytes(), response.headers() });
				} else {
					Map<String, Object> envelope = Map.of(
							"__response", true,
							"code", response.code(),
							"body", response.bytes(),
							"headers", response.headers());
					// Status 200 to 399 counts as success; for example, a 404 becomes http_failure
					// with "HTTP request failed with status 404" plus the response envelope.
					if (response.code() >= 200 && response.code() < 400)
						event("http_success", asyncUrl, envelope);
					else event("http_failure", asyncUrl,
							"HTTP request failed with status " + response.code(), envelope);
				}
			} catch (RuntimeException error) {
				Throwable cause = error.getCause() == null ? error : error.getCause();
				if (asyncUrl == null)
					event("__lua_call", entry.getKey(), false,
						Objects.toString(cause.getMessage(), "HTTP request failed"));
				else event("http_failure", asyncUrl,
						Objects.toString(cause.getMessage(), "HTTP request failed"));
			}
			return true;
		});
		openingSockets.entrySet().removeIf(entry -> {
			Opening opening = entry.getValue();
			if (!opening.future.isDone()) return false;
			try {
				ScriptWebSocket socket = opening.future.join();
				// The socket is stored under its call id, which the success event or reply hands
				// to Lua as its handle.
				sockets.put(entry.getKey(), socket);
				socketUrls.put(entry.getKey(), opening.url);
				if (opening.async)
					event("websocket_success", opening.url, Map.of(
							"__websocket", entry.getKey(), "url", opening.url));
				else
					event("__lua_call", entry.getKey(), true, new Object[] { entry.getKey() });
			} catch (RuntimeException error) {
				if (opening.async)
					event("websocket_failure", opening.url, failure(error, "WebSocket connection failed"));
				else
					event("__lua_call", entry.getKey(), false,
						failure(error, "WebSocket connection failed"));
			}
			return true;
		});
		sockets.entrySet().removeIf(entry -> {
			// Takes up to 16 messages per socket per tick and stops once events reach 96, leaving
			// room in the 128-entry queue; returning false keeps the socket.
			for (int i = 0; i < 16 && events.size() < 96; i++) {
				ScriptWebSocket.Event message = entry.getValue().poll();
				if (message == null) return false;
				String url = socketUrls.get(entry.getKey());
				// An event without a message means the socket closed, so it is reported and the
				// socket is dropped from both maps.
				if (message.message() == null) {
					event("websocket_closed", url, message.reason(), message.code());
					socketUrls.remove(entry.getKey());
					return true;
				}
				event("websocket_message", url, message.message(), message.binary());
			}
			return false;
		});
		timers.entrySet().removeIf(entry -> {
			// A timer fires on the first tick at or after its due tick.
			if (entry.getValue() > tick) return false;
			event("timer", entry.getKey());
			return true;
		});
		// One budget covers all resumes in this tick, including the first start-up resume.
		budget.set(LIMIT);
		if (!started) {
			started = true;
			// The first resume passes no arguments and starts runtime.lua.
			resume(new Object[0]);
		}
		// Delivers at most 32 events per tick and stops early if a resume killed the coroutine.
		for (int i = Math.min(events.size(), 32); i > 0 && thread != null; i--) resume(events.removeFirst());
		// Sends changed display frames to the host; a null frame means the display was removed.
		changedDisplays.forEach(host::terminal);
		changedDisplays.clear();
	}

	@Override
	public void close() {
		// Closing is one-way; later calls see closed and do nothing.
		if (closed) return;
		closed = true;
		stop();
		values.clear();
		host.close();
	}

	private void schema(ScriptRequest req, ScriptRequest prev) {
		schema("DynamicInputs", "any", req.inputs().keySet(), prev == null ? Set.of() : prev.inputs().keySet());
		schema("DynamicOutputs", "any", req.outputs().keySet(), prev == null ? Set.of() : prev.outputs().keySet());
		schema("LuaExecInputs", "exec", req.execInputs(), prev == null ? Set.of() : prev.execInputs());
		schema("LuaExecOutputs", "exec", req.execOutputs(), prev == null ? Set.of() : prev.execOutputs());
	}

	/**
	 * Diffs one port group: names dropped since prev are removed, new names are added with the
	 * type, and unchanged names keep their stored value; the compound is written back so the key
	 * exists even if it was absent before.
	 */
	private void schema(String key, String type, Set<String> names, Set<String> prev) {
		CompoundTag data = portData.getCompound(key);
		for (String name : prev) if (!names.contains(name)) data.remove(name);
		for (String name : names) if (!prev.contains(name)) data.putString(name, type);
		portData.put(key, data);
	}

	/**
	 * Order matters: the cancel flag and budget are reset before any Lua code runs, and the
	 * environment is only requested here, being applied later in tick().
	 */
	private void start() {
		cancelled.set(false);
		budget.set(LIMIT);
		host.reset();
		environment = host.environment().toCompletableFuture();
		globals = new Globals();
		globals.load(new BaseLib());
		globals.load(new PackageLib());
		globals.load(new MathLib());
		globals.load(new StringLib());
		globals.load(new TableLib());
		globals.load(new Bit32Lib());
		globals.load(new CoroutineLib());
		// string is replaced with a copy whose rep is bounded. The library table and the one behind
		// the shared string metatable get the bounded rep too, so method calls stay bounded.
		boundRepeat(globals.get("string"));
		boundRepeat(LuaString.s_metatable.get(LuaValue.INDEX));
		globals.set("string", protectedStrings(globals.get("string")));
		// Every instruction checks cancellation and the budget, which is how stop() and the
		// per-tick limit interrupt running Lua.
		globals.load(new DebugLib() {
			@Override
			public void onInstruction(int pc, Varargs values, int top) {
				if (cancelled.get() || budget.decrementAndGet() < 0) throw new ExecutionStopped();
				super.onInstruction(pc, values, top);
			}
		});
		LoadState.install(globals);
		LuaC.install(globals);
		// Dead coroutines are pruned before counting, so the 64 limit applies to live or suspended
		// ones only.
		globals.get("coroutine").set("create", fn(args -> {
			workers.removeIf(worker -> "dead".equals(worker.getStatus()));
			if (workers.size() >= 64) throw new LuaError("Script exceeds its coroutine limit");
			LuaThread worker = new LuaThread(globals, args.arg1().checkfunction());
			workers.add(worker);
			return worker;
		}));
		// load accepts only text chunks of at most 32,896 characters; compile errors come back as
		// nil plus message, and argument 4 becomes the chunk's first upvalue, which for a main
		// chunk is _ENV.
		globals.set("load", fn(args -> {
			String source = args.arg1().checkjstring();
			if (source.length() > 32_896) throw new LuaError("Script source exceeds its limit");
			if (!args.arg(3).optjstring("t").equals("t"))
				throw new LuaError("Only text chunks are supported");
			try {
				Prototype prototype = globals.compilePrototype(new StringReader(source), args.arg(2).optjstring("@Lua"));
				LuaClosure closure = new LuaClosure(prototype, globals);
				if (closure.upValues.length > 0 && !args.arg(4).isnil()) closure.upValues[0].setValue(args.arg(4));
				return closure;
			} catch (IOException | LuaError error) {
				return LuaValue.varargsOf(LuaValue.NIL, LuaValue.valueOf(error.getMessage()));
			}
		}));

		LuaTable bridge = new LuaTable();
		bridge.set("next", fn(args -> next()));
		bridge.set("interactiveShell", LuaValue.TRUE);
		bridge.set("modules", fn(args -> hostApi.get("modules")));
		// Reports a start-up result with executed set to false.
		bridge.set("validated", fn(args -> {
			complete(args.arg(1).checklong(), args.arg(2).checkjstring(), false, "startup");
			return LuaValue.NIL;
		}));
		// Clears the running flag for the reported port before the result is queued.
		bridge.set("complete", fn(args -> {
			String port = args.arg(3).checkjstring();
			if ("startup".equals(port)) mainRunning = false;
			else handlerRunning = false;
			complete(registered.revision(), args.arg(2).checkjstring(), true, port);
			return LuaValue.NIL;
		}));
		bridge.set("ready", fn(args -> {
			mainRunning = args.arg1().toboolean();
			handlerRunning = args.arg(2).toboolean();
			initialized = args.arg(3).toboolean();
			return LuaValue.NIL;
		}));
		// Called with the event filters the script waits on; the terminal is captured unless it
		// waits for a __lua_call reply, and pending rednet messages are released only for a "*" or
		// rednet_message filter.
		bridge.set("waiting", fn(args -> {
			if (!"__lua_call".equals(args.arg1().tojstring()) && !"__lua_call".equals(args.arg(2).tojstring()))
				captureTerminal();
			if (Set.of("*", "rednet_message").contains(args.arg1().tojstring())
					|| Set.of("*", "rednet_message").contains(args.arg(2).tojstring()))
				while (!messages.isEmpty()) event(messages.removeFirst());
			return LuaValue.NIL;
		}));
		bridge.set("persistence", fn(args -> {
			persistent = args.arg1().checkboolean();
			return LuaValue.NIL;
		}));
		// Argument 2 maps names to values, and only names declared as dynamic outputs get an "any"
		// type; a value counts as changed only when it differs from the stored one, and argument
		// 3's values name outputs to remove.
		bridge.set("outputs", fn(args -> {
			Map<?, ?> map = (Map<?, ?>) java(args.arg(2));
			Map<String, String> types = new LinkedHashMap<>();
			for (Object key : map.keySet())
				if (key instanceof String name && portData.getCompound("DynamicOutputs").contains(name))
					types.put(name, "any");
			ScriptValues.outputs(map, types).forEach((name, value) -> {
				if (!value.equals(values.put(name, value))) {
					changed.put(name, value);
					removed.remove(name);
				}
			});
			for (Object name : ((Map<?, ?>) java(args.arg(3))).values())
				if (name instanceof String output && values.remove(output) != null) {
					changed.remove(output);
					removed.add(output);
				}
			return LuaValue.NIL;
		}));
		bridge.set("pulse", fn(args -> {
			String name = args.arg1().checkjstring();
			if (!portData.getCompound("LuaExecOutputs").contains(name)) throw new LuaError("Unknown execution output");
			if (pulses.size() >= MAX_QUEUE) throw new LuaError("Too many execution pulses");
			// Each pulse carries the current output values and the current revision.
			pulses.add(new ScriptExecPulse(id, registered.revision(), name, values));
			return LuaValue.NIL;
		}));
		bridge.set("port", fn(args -> {
			String name = args.arg1().checkjstring();
			boolean out = args.arg(2).checkboolean();
			boolean exec = args.arg(3).checkboolean();
			boolean remove = args.arg(4).checkboolean();
			// Resolves the declaration from the registered source, using argument 5 as the
			// position value and 0 when it is absent.
			String declaration = ScriptPortDeclarations.at(registered.source(), args.arg(5).optint(0), out, exec, name);
			CompoundTag before = ScriptPorts.snapshot(portData);
			ScriptPorts.programmatic(portData, name, out, exec, remove, declaration);
			// Comparing snapshots queues a port change only when the call actually changed
			// portData.
			if (!before.equals(ScriptPorts.snapshot(portData))) {
				if (ports.size() >= MAX_QUEUE) throw new LuaError("Too many port changes");
				ports.add(new ScriptPortChange(id, registered.revision(), name, out, exec, remove, declaration));
			}
			// Removing a value output also drops its stored value and reports it as removed.
			if (out && !exec && remove) {
				values.remove(name);
				changed.remove(name);
				removed.add(name);
			}
			return LuaValue.NIL;
		}));
		globals.set("__gng_script", bridge);

		LuaTable api = new LuaTable();
		hostApi = api;
		ScriptTerminalSize terminalSize = LuaRuntimeConfig.terminalSize();
		api.set("terminalWidth", terminalSize.width());
		api.set("terminalHeight", terminalSize.height());
		api.set("capture", fn(args -> {
			terminalCapture = args.arg1().checkfunction();
			return LuaValue.NIL;
		}));
		api.set("terminalSize", fn(args -> {
			int[] size = displaySizes.get(args.arg1().checkjstring());
			if (size == null) return LuaValue.NIL;
			return LuaValue.varargsOf(LuaValue.valueOf(size[0]), LuaValue.valueOf(size[1]));
		}));
		// Argument 1 names the device or operation and argument 2 the method; the rest are
		// converted to Java, and the local values shadows the output map field.
		api.set("call", fn(args -> {
			if (calls.size() >= MAX_QUEUE) throw new LuaError("Too many device calls");

			// Network payload strings are passed on as raw bytes.
			List<Object> values = new ArrayList<>();
			int[] count = { 0 };
			// The counter and identity map are shared across all arguments, so the 4096-node limit
			// covers the whole call.
			IdentityHashMap<LuaValue, Boolean> active = new IdentityHashMap<>();
			String operation = args.arg1().checkjstring();
			for (int index = 3; index <= args.narg(); index++) {
				// HTTP payloads sit at Lua argument 5 and WebSocket send payloads at argument 4;
				// they are copied as raw bytes after a size check against the network policy.
				boolean payload = ((operation.equals("__http") || operation.equals("__http_async")) && index == 5)
						|| (operation.equals("__websocket_send") && index == 4);
				if (payload && !args.arg(index).isnil()) {
					LuaString bytes = args.arg(index).checkstring();
					int payloadLimit = operation.equals("__websocket_send")
							? LuaNetworkConfig.policy().websocketMaxMessageBytes()
							: LuaNetworkConfig.policy().httpMaxTransferBytes();
					if (bytes.rawlen() > payloadLimit)
						throw new LuaError("Network payload exceeds " + payloadLimit + " bytes");
					values.add(Arrays.copyOfRange(bytes.m_bytes, bytes.m_offset, bytes.m_offset + bytes.m_length));
				} else {
					values.add(java(args.arg(index), 0, count, active));
				}
			}
			// The returned id is what the Lua side waits for in a __lua_call event.
			long call = ++callId;
			calls.add(new Call(call, args.arg1().checkjstring(), args.arg(2).checkjstring(), values));
			return LuaValue.valueOf(call);
		}));
		api.set("devices", fn(args -> lua(devices.stream()
				.map(device -> Map.of(
						"name", device.name(),
						"type", device.type(),
						"types", device.types().stream().sorted().toList(),
						"aliases", device.aliases().stream().sorted().toList(),
						"references", device.references().stream().sorted().toList(),
						"methods", device.methods().stream().sorted().toList(),
						"native", host.nativePeripheral(device.name())))
				.toList())));
		// Twenty ticks per second: at tick 100, clock returns 5.0.
		api.set("clock", fn(args -> LuaValue.valueOf(tick / 20.0)));
		api.set("dayTicks", fn(args -> LuaValue.valueOf(dayTicks)));
		api.set("epoch", fn(args -> LuaValue.valueOf(epoch)));
		api.set("position", fn(args -> LuaValue.varargsOf(
				LuaValue.valueOf(position[0]), LuaValue.valueOf(position[1]), LuaValue.valueOf(position[2]))));
		api.set("id", LuaValue.valueOf(id.hashCode() & 0x7fffffff));
		api.set("textLimit", textLimit());
		api.set("storage", lua(ScriptStorageApi.bind(host::fileStorage)));
		api.set("resource", fn(args -> lua(host.resource(args.arg1().checkjstring()))));
		api.set("loadResource", fn(args -> {
			String name = args.arg1().checkjstring();
			// Only names under rom/ without ".." or backslashes are served; anything else, or a
			// missing resource, yields nil.
			if (!name.startsWith("rom/") || name.contains("..") || name.contains("\\"))
				return LuaValue.NIL;
			String source = host.resource(name);
			if (source == null) return LuaValue.NIL;
			if (source.length() > 262_144) throw new LuaError("ROM source exceeds its limit");
			try {
				LuaClosure closure = new LuaClosure(globals.compilePrototype(new StringReader(source), "@" + name),
						globals);
				// As in load, argument 2 becomes the first upvalue, which is the chunk's
				// environment.
				if (closure.upValues.length > 0 && !args.arg(2).isnil()) closure.upValues[0].setValue(args.arg(2));
				return closure;
			} catch (IOException error) {
				throw new LuaError(error.getMessage());
			}
		}));
		api.set("timer", fn(args -> {
			double seconds = args.arg1().checkdouble();
			if (!Double.isFinite(seconds) || timers.size() >= MAX_QUEUE)
				throw new LuaError("Invalid timer or too many timers");
			int id = ++timerId;
			// Seconds are converted to ticks rounded up, with a minimum of one: 0.12 s gives
			// ceil(2.4) = 3 ticks, and 0 or a negative value gives 1.
			timers.put(id, tick + Math.max(1, (long) Math.ceil(seconds * 20)));
			return LuaValue.valueOf(id);
		}));
		api.set("cancelTimer", fn(args -> {
			timers.remove(args.arg1().checkint());
			return LuaValue.NIL;
		}));
		api.set("parseJSON", fn(args -> {
			String source = args.arg1().checkjstring();
			// Size is checked before parsing; nesting deeper than 16 or any parse error returns
			// nil plus an "Invalid JSON" message.
			if (source.length() > textLimit()) throw new LuaError("JSON exceeds its size limit");
			try {
				return lua(json(JsonParser.parseString(source), 0));
			} catch (RuntimeException error) {
				return LuaValue.varargsOf(LuaValue.NIL, LuaValue.valueOf("Invalid JSON: " + error.getMessage()));
			}
		}));
		globals.set("__lua_host", api);
		// Resources load in order: terminal, fallback bootstrap, terminal OS, then the runtime as
		// the main coroutine body. Any failure is reported as a start-up result, and thread stays
		// null, so tick() does nothing.
		try {
			globals.set("__lua_terminal",
					globals.load(resource("terminal.lua"), "@terminal").call());
			bridge.set("bootstrap", globals.load(resource("fallback.lua"), "@fallback").call());
			bridge.set("installOs", globals.load(resource("terminal_os.lua"), "@terminal-os").call());
			thread = new LuaThread(globals, globals.load(resource("runtime.lua"), "@runtime"));
		} catch (RuntimeException error) {
			complete(registered.revision(), error.getMessage(), true, "startup");
			thread = null;
		}
	}

	/**
	 * The capture function returns the main terminal frame and a table of named display frames;
	 * changed frames are queued, and displays missing from the table are queued as null and
	 * forgotten.
	 */
	private void captureTerminal() {
		if (terminalCapture == null) return;
		Varargs frames = terminalCapture.invoke();
		terminal = snapshot(frames.arg1());
		LuaValue displays = frames.arg(2);
		for (LuaValue key = LuaValue.NIL;;) {
			Varargs next = displays.next(key);
			key = next.arg1();
			if (key.isnil()) break;
			String name = key.checkjstring();
			ScriptTerminal frame = snapshot(next.arg(2));
			if (frame != null && !frame.equals(displayFrames.put(name, frame))) changedDisplays.put(name, frame);
		}
		Set<String> names = new LinkedHashSet<>();
		for (LuaValue key = LuaValue.NIL;;) {
			Varargs next = displays.next(key);
			key = next.arg1();
			if (key.isnil()) break;
			names.add(key.checkjstring());
		}
		displayFrames.keySet().removeIf(name -> {
			if (names.contains(name)) return false;
			changedDisplays.put(name, null);
			return true;
		});
	}

	/**
	 * Text rows are decoded as ISO-8859-1 so each byte maps to one character; the palette always
	 * has 16 entries, and the hex rows are optional.
	 */
	private static ScriptTerminal snapshot(LuaValue value) {
		if (value.isnil()) return null;
		List<String> text = new ArrayList<>();
		List<String> fg = new ArrayList<>();
		List<String> bg = new ArrayList<>();
		List<Integer> palette = new ArrayList<>();
		int width = value.get("width").checkint(), height = value.get("height").checkint();
		for (int i = 1; i <= height; i++) {
			LuaString line = value.get("text").get(i).checkstring();
			text.add(new String(line.m_bytes, line.m_offset, line.m_length, StandardCharsets.ISO_8859_1));
			fg.add(value.get("foreground").get(i).checkjstring());
			bg.add(value.get("background").get(i).checkjstring());
		}
		for (int i = 1; i <= 16; i++) palette.add(value.get("palette").get(i).checkint());
		return new ScriptTerminal(width, height, text, fg, bg, palette,
				value.get("cursorX").checkint(), value.get("cursorY").checkint(),
				value.get("blink").checkboolean(), value.get("cursorColor").checkint(),
				rows(value.get("foregroundHex"), height), rows(value.get("backgroundHex"), height),
				value.get("cursorHex").optjstring(""));
	}

	private static List<String> rows(LuaValue value, int height) {
		if (value.isnil()) return List.of();
		List<String> rows = new ArrayList<>();
		for (int i = 1; i <= height; i++) rows.add(value.get(i).checkjstring());
		return rows;
	}

	/**
	 * A pending pulse takes precedence over the registered request; nil is returned when the
	 * request was already synchronized and no pulse waits.
	 */
	private LuaValue next() {
		ScriptRequest req = pending == null ? registered : pending;
		if (req == null || synchronizedRequest == req && pending == null) return LuaValue.NIL;
		Map<String, Object> update = new LinkedHashMap<>();
		update.put("revision", req.revision());
		if (pending != null) {
			pending = null;
			handlerRunning = true;
			update.put("run", true);
			update.put("exec", pendingPort);
		}
		ScriptUpdate delta = ScriptUpdate.between(synchronizedRequest, req);
		// The full source goes out on the first sync or when the source changed, together with
		// retained outputs if persistence was requested; persistence then resets and the main run
		// is assumed to start when autoStart is set.
		if (synchronizedRequest == null || delta.source() != null) {
			update.put("source", LuaScripts.function(req.source()));
			update.put("autoStart", req.autoStart());
			Map<String, Object> retained = new LinkedHashMap<>();
			if (persistent) values.forEach((name, value) -> retained.put(name, ScriptValues.encode(value)));
			update.put("retained", retained);
			persistent = false;
			mainRunning = req.autoStart();
		}
		if (delta.outputs() != null) {
			Map<String, Object> defaults = new LinkedHashMap<>();
			delta.outputs().forEach((name, type) -> defaults.put(name, ScriptValues.defaultValue(type)));
			update.put("defaults", defaults);
		}
		Map<String, Object> inputs = new LinkedHashMap<>();
		delta.inputs().forEach((name, value) -> inputs.put(name, ScriptValues.encode(value)));
		update.put("inputs", inputs);
		// Input changes are always sent, even when empty, along with the full exec port sets.
		update.put("removed", delta.removed().stream().toList());
		update.put("execInputs", flags(req.execInputs()));
		update.put("execOutputs", flags(req.execOutputs()));
		synchronizedRequest = req;
		return lua(update);
	}

	private static Map<String, Boolean> flags(Set<String> names) {
		LinkedHashMap<String, Boolean> result = new LinkedHashMap<>();
		names.forEach(name -> result.put(name, true));
		return result;
	}

	private void resume(Object[] event) {
		long start = System.nanoTime();
		try {
			LuaValue[] args = new LuaValue[event.length];
			for (int i = 0; i < args.length; i++) args[i] = lua(event[i]);
			// char and paste text is converted back to ISO-8859-1 bytes so each character reaches
			// Lua as a single byte.
			if (event.length > 1 && Set.of("char", "paste").contains(Objects.toString(event[0])) && event[1] instanceof String text)
				args[1] = LuaValue.valueOf(text.getBytes(StandardCharsets.ISO_8859_1));
			Varargs result = thread.resume(LuaValue.varargsOf(args));
			// A false result or a dead coroutine ends the session's script: the result is reported
			// and the flags are set so that acceptsPulse and running see it as finished.
			if (!result.arg1().toboolean() || "dead".equals(thread.getStatus())) {
				String error = result.arg1().toboolean() ? "Script scheduler stopped" : result.arg(2).tojstring();
				complete(registered.revision(), error, true, "startup");
				thread = null;
				mainRunning = false;
				handlerRunning = false;
				initialized = true;
			}
		} catch (RuntimeException | StackOverflowError error) {
			complete(registered.revision(), Objects.toString(error.getMessage(), "Script exceeded its recursion limit"), true, "startup");
			thread = null;
			mainRunning = false;
			handlerRunning = false;
			initialized = true;
		} finally {
			// Elapsed time is clamped at zero before it is added.
			vmNanos += Math.max(0, System.nanoTime() - start);
		}
	}

	private void complete(long revision, String error, boolean executed, String port) {
		// When the queue is full the oldest result is dropped, so a caller that never polls keeps
		// only the latest 128.
		if (results.size() >= MAX_QUEUE) results.removeFirst();
		results.add(new ScriptResult(id, revision, values, error == null ? "" : error, executed, ++sequence, port));
	}

	private void event(Object... event) {
		if (closed) return;
		// Events after close() are discarded; a full queue drops its oldest event.
		if (events.size() >= MAX_QUEUE) events.removeFirst();
		events.add(event);
	}

	/**
	 * The cancel flag is set first so that any Lua instruction run by the terminate resumes throws
	 * at once. tick, timerId and callId are deliberately left as they are.
	 */
	private void stop() {
		cancelled.set(true);
		if (thread != null && "suspended".equals(thread.getStatus()))
			thread.resume(LuaValue.valueOf("terminate"));
		for (LuaThread worker : workers)
			if ("suspended".equals(worker.getStatus())) worker.resume(LuaValue.valueOf("terminate"));
		workers.clear();
		thread = null;
		globals = null;
		hostApi = null;
		synchronizedRequest = null;
		pending = null;
		terminalCapture = null;
		terminal = null;
		// Each known display is queued as null so the next flush clears it on the host.
		displayFrames.keySet().forEach(name -> changedDisplays.put(name, null));
		displayFrames.clear();
		displaySizes.clear();
		started = false;
		initialized = false;
		mainRunning = false;
		handlerRunning = false;
		events.clear();
		messages.clear();
		calls.clear();
		timers.clear();
		results.clear();
		pulses.clear();
		ports.clear();
		changed.clear();
		removed.clear();
		requests.values().forEach(request -> request.cancel(true));
		requests.clear();
		asynchronousRequests.clear();
		asynchronousChecks.clear();
		// Sockets still connecting are closed as soon as their connection completes.
		openingSockets.values().forEach(opening -> opening.future.thenAccept(ScriptWebSocket::close));
		openingSockets.clear();
		sockets.values().forEach(ScriptWebSocket::close);
		sockets.clear();
		socketUrls.clear();
		nativeCalls.values().forEach(request -> request.cancel(true));
		nativeCalls.clear();
		functions.clear();
	}

	private static String resource(String name) {
		// Lua resources are looked up relative to the ScriptSession class.
		try (InputStream input = ScriptSession.class.getResourceAsStream(name)) {
			if (input == null) throw new IllegalStateException("Missing Lua resource " + name);
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException error) {
			throw new IllegalStateException("Cannot load Lua resource " + name, error);
		}
	}

	/**
	 * Shallow-copies the table so only the copy's rep is replaced.
	 */
	private static LuaValue protectedStrings(LuaValue source) {
		LuaTable copy = new LuaTable();
		for (LuaValue key = LuaValue.NIL;;) {
			Varargs next = source.next(key);
			key = next.arg1();
			if (key.isnil()) break;
			copy.set(key, next.arg(2));
		}
		boundRepeat(copy);
		return copy;
	}

	private static void boundRepeat(LuaValue strings) {
		LuaValue original = strings.get("rep");
		// An already wrapped rep is left alone, so the wrapping never nests.
		if (original instanceof BoundedRepeat) return;
		strings.set("rep", new BoundedRepeat(original));
	}

	/**
	 * Rejects string.rep results larger than the script text limit before they are allocated.
	 */
	private static final class BoundedRepeat extends VarArgFunction {
		private final LuaValue original;

		private BoundedRepeat(LuaValue original) {
			this.original = original;
		}

		@Override
		public Varargs invoke(Varargs args) {
			// Total size is piece times count plus the separator count - 1 times; with a 32,768
			// limit, rep("ab", 20000) needs 40,000 bytes and is rejected, and a count above the
			// limit is rejected even for an empty piece.
			long count = Math.max(0, args.arg(2).checklong());
			long pieceBytes = args.arg1().checkstring().rawlen();
			long separatorBytes = args.arg(3).isnil() ? 0 : args.arg(3).checkstring().rawlen();
			if (count > textLimit() || pieceBytes * count + separatorBytes * Math.max(0, count - 1) > textLimit())
				throw new LuaError("Script text exceeds " + textLimit() + " bytes");
			return original.invoke(args);
		}
	}

	/** Thrown when a script is cancelled or runs out of its instruction budget. */
	private static final class ExecutionStopped extends Error {
		/**
		 * Extends Error rather than LuaError or RuntimeException.
		 */
		private ExecutionStopped() {
			super("Script exceeded its execution budget");
		}
	}

	/**
	 * Turns IllegalArgumentException, including the conversion limits in lua(), into a LuaError
	 * that the script sees.
	 */
	private static VarArgFunction fn(Function<Varargs, Varargs> function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				try {
					return function.apply(args);
				} catch (IllegalArgumentException error) {
					throw new LuaError(error.getMessage());
				}
			}
		};
	}

	private record Call(long id, String name, String method, List<Object> args) {
	}

	private record FunctionCall(long id, ScriptCallable function, List<Object> args) {
	}

	private record Opening(String url, boolean async, CompletableFuture<ScriptWebSocket> future) {
	}


	/**
	 * At least 32,768, raised to whichever network transfer limit is larger.
	 */
	private static int textLimit() {
		ScriptNetworkPolicy policy = LuaNetworkConfig.policy();
		return Math.max(32_768, Math.max(policy.httpMaxTransferBytes(), policy.websocketMaxMessageBytes()));
	}

	/**
	 * Uses the deepest cause's message, falling back when that message is null.
	 */
	private static String failure(Throwable error, String fallback) {
		Throwable current = error;
		while (current.getCause() != null) current = current.getCause();
		return Objects.toString(current.getMessage(), fallback);
	}

	private static Object json(JsonElement element, int depth) {
		// Nesting deeper than 16 fails; numbers always become doubles, and JSON null becomes null,
		// which converts to nil, so such object keys are absent in the Lua table.
		if (depth > 16) throw new IllegalArgumentException("JSON exceeds the table limit");
		if (element.isJsonNull()) return null;
		if (element.isJsonArray()) {
			List<Object> values = new ArrayList<>();
			element.getAsJsonArray().forEach(value -> values.add(json(value, depth + 1)));
			return values;
		}
		if (element.isJsonObject()) {
			Map<String, Object> values = new LinkedHashMap<>();
			element.getAsJsonObject().entrySet().forEach(entry ->
					values.put(entry.getKey(), json(entry.getValue(), depth + 1)));
			return values;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		return primitive.isBoolean() ? primitive.getAsBoolean()
				: primitive.isNumber() ? primitive.getAsDouble()
				: primitive.getAsString();
	}

	private LuaValue lua(Object value) {
		return lua(value, 0, new int[] { 0 }, new IdentityHashMap<>());
	}

	private LuaValue lua(Object value, int depth, int[] count, IdentityHashMap<Object, Boolean> active) {
		// At most depth 16 and 1,048,576 converted nodes per top-level conversion.
		if (depth > 16 || ++count[0] > 1_048_576) throw new IllegalArgumentException("Host values exceed the table limit");
		if (value == null) return LuaValue.NIL;
		// An addon function queues its call and yields until the __lua_call reply with its id
		// arrives; any other resume received during that loop is consumed and ignored.
		if (value instanceof ScriptCallable function) return fn(args -> {
			if (functions.size() + nativeCalls.size() >= MAX_QUEUE) throw new LuaError("Too many addon calls");
			List<Object> values = new ArrayList<>();
			for (int index = 1; index <= args.narg(); index++) values.add(java(args.arg(index)));
			long call = ++callId;
			functions.add(new FunctionCall(call, function, values));
			Varargs response;
			do response = globals.yield(LuaValue.valueOf("__lua_call"));
			while (!"__lua_call".equals(response.arg1().tojstring()) || response.arg(2).tolong() != call);
			if (!response.arg(3).toboolean()) throw new LuaError(response.arg(4).tojstring());
			LuaValue packed = response.arg(4);
			// The reply's packed table carries n when it came from an Object[], so trailing nils
			// survive the unpack.
			return packed.checktable().unpack(1, packed.get("n").optint(packed.length()));
		});
		if (value instanceof byte[] bytes) return LuaString.valueOf(bytes);
		if (value instanceof Boolean) return LuaValue.valueOf((Boolean) value);
		if (value instanceof Number number) {
			if (!Double.isFinite(number.doubleValue())) throw new IllegalArgumentException("Host numbers must be finite");
			return LuaValue.valueOf(number.doubleValue());
		}
		if (value instanceof String string) {
			if (string.length() > textLimit()) throw new IllegalArgumentException("Host text exceeds " + textLimit() + " characters");
			return LuaValue.valueOf(string);
		}
		// Cycles are detected by identity; the entry is removed in finally, so one object can
		// appear several times in separate branches.
		if (active.put(value, true) != null) throw new IllegalArgumentException("Host values cannot contain cycles");
		try {
		LuaTable table = new LuaTable();
		if (value instanceof Object[] array) {
			for (int index = 0; index < array.length; index++) table.set(index + 1, lua(array[index], depth + 1, count, active));
			// n records the array length for unpacking.
			table.set("n", array.length);
		} else if (value instanceof List<?> list) {
			for (int index = 0; index < list.size(); index++) table.set(index + 1, lua(list.get(index), depth + 1, count, active));
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet())
				table.set(lua(entry.getKey(), depth + 1, count, active), lua(entry.getValue(), depth + 1, count, active));
		} else throw new IllegalArgumentException("Unsupported host value");
		return table;
		} finally {
			active.remove(value);
		}
	}

	private static Object java(LuaValue value) {
		return java(value, 0, new int[] { 0 }, new IdentityHashMap<>());
	}

	/**
	 * At most depth 16 and 4096 nodes. Numbers always become Double, and every table becomes a
	 * Map, so {10, 20} becomes {1.0=10.0, 2.0=20.0}.
	 */
	private static Object java(LuaValue value, int depth, int[] count, IdentityHashMap<LuaValue, Boolean> active) {
		if (depth > 16 || ++count[0] > 4096) throw new LuaError("Script values exceed the table limit");
		if (value.isnil()) return null;
		if (value.isboolean()) return value.toboolean();
		if (value.type() == LuaValue.TNUMBER) {
			if (!Double.isFinite(value.todouble())) throw new LuaError("Script numbers must be finite");
			return value.todouble();
		}
		if (value.type() == LuaValue.TSTRING) {
			LuaString string = value.checkstring();
			// Valid UTF-8 is decoded; other strings keep their bytes one to one as ISO-8859-1.
			return string.isValidUtf8() ? string.tojstring()
					: new String(string.m_bytes, string.m_offset, string.m_length, StandardCharsets.ISO_8859_1);
		}
		// Functions, userdata and tables already on the current path are all rejected with the
		// same error.
		if (!value.istable() || active.put(value, true) != null) throw new LuaError("Unsupported or recursive script value");
		try {
		Map<Object, Object> result = new LinkedHashMap<>();
		for (LuaValue key = LuaValue.NIL;;) {
			Varargs next = value.next(key);
			key = next.arg1();
			if (key.isnil()) break;
			// Only string and number keys are allowed, since they are the only kinds that convert
			// to plain Java keys.
			if (key.type() != LuaValue.TSTRING && key.type() != LuaValue.TNUMBER)
				throw new LuaError("Invalid table key");
			result.put(java(key, depth + 1, count, active), java(next.arg(2), depth + 1, count, active));
		}
		return result;
		} finally {
			active.remove(value);
		}
	}
}
