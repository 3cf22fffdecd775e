/*
 * Runs a headless CC:Tweaked computer for each script host and bridges it to a fallback
 * ScriptHost, so scripts can reach ComputerCraft peripherals and addon APIs while files, HTTP,
 * terminals and time go to the fallback. reset boots the computer from an in-memory root mount
 * whose startup.lua is the bridge script, and that script talks back through the Bridge API. Java
 * callers put command maps in a queue and wake the computer with a "__gng_addon_call" event. The
 * Lua side pulls them with next and answers through complete, matched by call id in pending. tick
 * must run regularly to drive the computer and its main-thread scheduler, and hosts are tracked
 * per server so that stopping the server closes them.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.lifecycle.AsyncResourceClose;
import com.solraro.gadgetsandgizmos.lib.script.ScriptCallable;
import com.solraro.gadgetsandgizmos.lib.script.ScriptDevice;
import com.solraro.gadgetsandgizmos.lib.script.ScriptEnvironment;
import com.solraro.gadgetsandgizmos.lib.script.ScriptException;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptHost;
import com.solraro.gadgetsandgizmos.lib.script.ScriptHttp;
import com.solraro.gadgetsandgizmos.lib.script.ScriptSession;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.script.ScriptWebSocket;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.ComputerContext;
import dan200.computercraft.core.computer.Computer;
import dan200.computercraft.core.computer.ComputerEnvironment;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.core.computer.mainthread.MainThread;
import dan200.computercraft.core.filesystem.MemoryMount;
import dan200.computercraft.core.metrics.MetricsObserver;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.impl.GenericSources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ComputerCraftLuaJHost implements ScriptHost {
    /**
     * Caps both the calls waiting in pending and the queued events; past it, new calls fail and
     * new events are dropped.
     */
    private static final int MAX_PENDING = 128;
    /**
     * Live hosts for each server, filled by register and emptied by close or when the server
     * stops.
     */
    private static final Map<MinecraftServer, Set<ComputerCraftLuaJHost>> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Set once, when the server-stopped listener is first added; only read or written inside the
     * synchronized register.
     */
    private static boolean installed;

    private final ScriptHost fallback;
    private final UUID id;
    private final Supplier<ServerLevel> level;
    private final Supplier<Vec3> position;
    private final IPeripheral peripheral;
    private final Supplier<List<ScriptDevice>> discovery;
    private final Queue<Map<String, Object>> commands = new ConcurrentLinkedQueue<>();
    private final Queue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final Map<Long, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<>();
    /**
     * Completed by Bridge.ready with the Lua globals, or failed by the start timeout in tick or by
     * stop.
     */
    private CompletableFuture<ScriptEnvironment> environment;
    /**
     * Completed by Bridge.shutdown; stop waits on it briefly before closing the old context.
     */
    private CompletableFuture<Void> shutdown;
    private volatile ComputerContext context;
    private MainThread scheduler;
    private volatile Computer computer;
    private List<String> apiNames = List.of();
    private final List<String> modules = new ArrayList<>();
    /**
     * Call ids start at 1 and reset never sets this back, so ids stay unique across restarts.
     */
    private long nextCall;
    private long bootTime;
    private volatile boolean ready;
    /**
     * Copy of the fallback's day ticks, refreshed every tick and read by the ComputerEnvironment
     * on computer threads.
     */
    private volatile long clock;
    private volatile ServerLevel currentLevel;
    private volatile Vec3 currentPosition;
    private volatile boolean closed;
    private MinecraftServer server;
    private volatile Set<String> nativeNames = Set.of();
    private List<ScriptDevice> previousNative, previousFallback, deviceSnapshot;
    private Set<String> nativeReferences = Set.of();

    public ComputerCraftLuaJHost(ScriptHost fallback, UUID id, Supplier<ServerLevel> level, Supplier<Vec3> position,
        IPeripheral peripheral, Supplier<List<ScriptDevice>> discovery) {
        this.fallback = Objects.requireNonNull(fallback); this.id = id; this.level = level;
        this.position = position; this.peripheral = peripheral; this.discovery = discovery;
    }

    /**
     * The new futures and computer must be assigned before addApi, because Bridge captures the
     * shutdown, computer and environment fields when it is constructed.
     */
    @Override public void reset() {
        stop(); environment = new CompletableFuture<>(); shutdown = new CompletableFuture<>();
        modules.clear(); ready = false; clock = fallback.dayTicks();
        currentLevel = level.get(); currentPosition = position.get(); server = currentLevel.getServer();
        // register keys on server, so it must run after server is set on the line above.
        register(this); scheduler = new MainThread();
        var global = new ComputerCraftEnvironment() {
            @Override public String getHostString() { return "ComputerCraft " + ComputerCraftAPI.getInstalledVersion() + " (ACC LuaJ addon bridge)"; }
            @Override public String getUserAgent() { return "computercraft/" + ComputerCraftAPI.getInstalledVersion(); }
            @Override public Mount createResourceMount(String domain, String path) {
                return ComputerCraftAPI.createResourceMount(ComputerCraftLuaJHost.this.server, domain, path);
            }
            @Override public InputStream createResourceFile(String domain, String path) {
                try {
                    Optional<Resource> resource = ComputerCraftLuaJHost.this.server.getResourceManager()
                        .getResource(ResourceLocation.fromNamespaceAndPath(domain, path));
                    // A missing resource and an I/O failure both give null, which resource()
                    // treats as not found.
                    return resource.isPresent() ? resource.get().open() : null;
                } catch (IOException ex) { return null; }
            }
        };
        context = ComputerContext.builder(global).mainThreadScheduler(scheduler).genericMethods(GenericSources.getAllMethods()).build();
        computer = new Computer(context, new ComputerEnvironment() {
            // Day tick 0 is 06:00, so shift by 6000 ticks before splitting into days and hours.
            @Override public int getDay() { return (int)((clock + 6000L)/24000L) + 1; }
            // Example: clock 0 gives 6.0, and clock 18000 gives 24000%24000/1000 = 0.0.
            @Override public double getTimeOfDay() { return (clock + 6000L)%24000L/1000.0; }
            @Override public MetricsObserver getMetrics() { return MetricsObserver.discard(); }
            @Override public WritableMount createRootMount() {
                try (var stream = ScriptSession.class.getResourceAsStream("computercraft_bridge.lua")) {
                    if (stream == null) throw new IllegalStateException("Missing ComputerCraft addon bridge");
                    // One-MiB writable mount holding the bridge script as startup.lua, with
                    // settings that turn off multishell and disk startup.
                    return new MemoryMount(1024 * 1024).addFile("startup.lua", stream.readAllBytes()).addFile(".settings",
                        "{[\"bios.use_multishell\"]=false,[\"shell.allow_disk_startup\"]=false}");
                } catch (IOException ex) { throw new IllegalStateException(ex); }
            }
        }, new Terminal(51, 19, true), id.hashCode() & Integer.MAX_VALUE);
        computer.setLabel("ACC LuaJ " + id); computer.addApi(new Bridge());
        // The addon APIs get suppliers that read the volatile level and position, so they see the
        // values refreshed each tick; modules::add collects the names that Bridge.modules later
        // returns.
        apiNames = ComputerCraftAddonApis.install(computer, () -> currentLevel, () -> BlockPos.containing(currentPosition), modules::add);
        // The host's own peripheral sits on the back side, which is why callAsync sends the name
        // "back" to the bridge.
        computer.getEnvironment().setPeripheral(ComputerSide.BACK, peripheral);
        bootTime = System.nanoTime(); computer.turnOn();
    }
    @Override public CompletionStage<ScriptEnvironment> environment() { return environment; }
    @Override public void tick() {
        if (closed || computer == null) return;
        clock = fallback.dayTicks(); currentLevel = level.get(); currentPosition = position.get();
        // ready is true only when the environment completed normally.
        computer.tick(); scheduler.tick(); ready = environment.isDone() && !environment.isCompletedExceptionally();
        // If the bridge script has not called ready within 15 seconds of turnOn, the environment
        // fails; the call does nothing once the future is already done.
        if (!ready && System.nanoTime() - bootTime > TimeUnit.SECONDS.toNanos(15))
            environment.completeExceptionally(new ScriptException("CC:Tweaked addon APIs could not start"));
        // Once ready, a computer that has turned off can answer nothing, so every outstanding call
        // is failed.
        if (ready && !computer.isOn()) {
            ScriptException error = new ScriptException("CC:Tweaked addon bridge stopped");
            pending.values().forEach(call -> call.completeExceptionally(error)); pending.clear();
        }
        fallback.tick();
    }
    /**
     * Merges native and fallback devices; any fallback device sharing a reference with a native
     * one is left out. Example: a native device with references {X}, plus fallback devices A{X}
     * and B{Y}, gives [B, native]. The lists are compared by identity, so when both suppliers
     * return the same instances the cached snapshot comes back unchanged.
     */
    @Override public List<ScriptDevice> devices() {
        List<ScriptDevice> nativeNow = discovery.get();
        if (nativeNow != previousNative) {
            // Recomputed only when the native list instance changes, and always on the first call,
            // because previousNative starts null.
            Set<String> references = new HashSet<>(); nativeNow.forEach(device -> references.addAll(device.references()));
            nativeReferences = Set.copyOf(references);
        }
        List<ScriptDevice> fallbackNow = fallback.devices(nativeReferences);
        if (nativeNow == previousNative && fallbackNow == previousFallback) return deviceSnapshot;
        previousNative = nativeNow; previousFallback = fallbackNow;
        var merged = new ArrayList<ScriptDevice>(fallbackNow.stream()
            .filter(device -> Collections.disjoint(device.references(), nativeReferences)).toList());
        merged.addAll(nativeNow); nativeNames = nativeNow.stream().map(ScriptDevice::name).collect(Collectors.toUnmodifiableSet());
        deviceSnapshot = List.copyOf(merged); return deviceSnapshot;
    }
    @Override public CompletionStage<Object[]> callAsync(String name, String method, List<Object> args) {
        // Only "back" and discovered names or aliases go through the bridge; every other name goes
        // to the fallback.
        boolean known = name.equals("back") || discovery.get().stream().anyMatch(device -> device.name().equals(name) || device.aliases().contains(name));
        if (!known) return fallback.callAsync(name, method, args);
        return request(Map.of("kind", "peripheral", "name", name, "method", method, "args", arguments(args)));
    }
    /**
     * Packs the arguments as a Lua-style table: "n" holds the length and elements sit under
     * 1-based double keys. Null elements are left out, and n keeps the length across the gaps.
     * Example: [a, null, c] gives {n=3, 1.0=a, 3.0=c}.
     */
    private static Map<Object, Object> arguments(List<Object> args) {
        var value = new LinkedHashMap<Object, Object>(); value.put("n", args.size());
        for (int i = 0; i < args.size(); i++) if (args.get(i) != null) value.put(i + 1.0, args.get(i));
        return value;
    }
    private CompletionStage<Object[]> request(Map<String, Object> data) {
        if (closed || computer == null) return CompletableFuture.failedFuture(new ScriptException("Addon bridge is closed"));
        // The limit counts only unanswered calls; answered calls leave pending in Bridge.complete.
        if (pending.size() >= MAX_PENDING) return CompletableFuture.failedFuture(new ScriptException("Too many addon calls"));
        long key = ++nextCall; var result = new CompletableFuture<Object[]>();
        var command = new LinkedHashMap<String, Object>(data); command.put("id", key);
        // The event only wakes the Lua side, which fetches the command through Bridge.next. The
        // future is in pending before the event is queued, so a quick complete always finds it.
        pending.put(key, result); commands.add(command); computer.queueEvent("__gng_addon_call", null); return result;
    }
    @Override public boolean nativePeripheral(String name) { return nativeNames.contains(name); }
    @Override public Object[] pollEvent() { return events.poll(); }
    @Override public ScriptFileStorage fileStorage() { return fallback.fileStorage(); }
    @Override public long ticks() { return fallback.ticks(); }
    @Override public long dayTicks() { return fallback.dayTicks(); }
    @Override public double[] position() { return fallback.position(); }
    @Override public void transmit(UUID session, int sender, Integer recipient, String protocol, Object data) {
        fallback.transmit(session, sender, recipient, protocol, data);
    }
    @Override public void output(String text) { fallback.output(text); }
    @Override public void terminal(String name, ScriptTerminal frame) { fallback.terminal(name, frame); }
    @Override public int[] terminalSize(String name) { return nativePeripheral(name) ? new int[] { 51, 19 } : fallback.terminalSize(name); }
    @Override public CompletionStage<ScriptHttp.Response> request(ScriptHttp.Request req) { return fallback.request(req); }
    @Override public CompletionStage<Void> checkUrl(String url) { return fallback.checkUrl(url); }
    @Override public CompletionStage<ScriptWebSocket> websocket(ScriptWebSocket.Request req) { return fallback.websocket(req); }
    /**
     * The fallback is asked first; only then are CC:Tweaked ROM files read from the computercraft
     * namespace under "lua/".
     */
    @Override public String resource(String path) {
        ComputerContext current = context;
        if (closed || current == null) return null;
        String local = fallback.resource(path);
        if (local != null) return local;
        // Only CC:Tweaked ROM files, without path traversal.
        if (!path.startsWith("rom/") || path.contains("..") || path.contains("\\")) return null;
        var global = (ComputerCraftEnvironment) current.globalEnvironment();
        try (var stream = global.createResourceFile("computercraft", "lua/" + path)) {
            if (stream == null) return null;
            // Reading one byte past the 262144-byte limit exposes larger files, which give null
            // rather than truncated text.
            byte[] bytes = stream.readNBytes(262145);
            return bytes.length > 262144 ? null : new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException ex) { return null; }
    }
    private static synchronized void register(ComputerCraftLuaJHost host) {
        if (!installed) {
            installed = true;
            NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
                // The server's set is taken out of ACTIVE before its hosts close, so each close
                // finds no entry left to update.
                Set<ComputerCraftLuaJHost> hosts = ACTIVE.remove(event.getServer());
                if (hosts != null) for (var active : List.copyOf(hosts)) active.close();
            });
        }
        // A concurrent key set is created the first time a host registers for a server.
        ACTIVE.computeIfAbsent(host.server, ignored -> ConcurrentHashMap.newKeySet()).add(host);
    }
    @Override public void close() {
        // close is idempotent, and once closed the tick, request and resource calls all return
        // early.
        if (closed) return; closed = true;
        if (server != null) {
            var hosts = ACTIVE.get(server);
            // The two-argument remove drops the server's entry only if it still maps to this same
            // set.
            if (hosts != null) { hosts.remove(this); if (hosts.isEmpty()) ACTIVE.remove(server, hosts); }
        }
        // The finally block closes the fallback even if stopping the computer throws.
        try { stop(); } finally { fallback.close(); }
    }
    private void stop() {
        Computer previousComputer = computer; ComputerContext previousContext = context;
        CompletableFuture<Void> previousShutdown = shutdown;
        // Clearing these fields first makes the old computer's Bridge fail valid() and makes tick
        // and request return early.
        computer = null; context = null; scheduler = null; ready = false;
        ScriptException error = new ScriptException("Addon bridge restarted or closed");
        pending.values().forEach(call -> call.completeExceptionally(error)); pending.clear();
        commands.clear(); events.clear();
        if (environment != null && !environment.isDone()) environment.completeExceptionally(error);
        // After unloading, the context is closed off the calling thread: it waits up to 1 second
        // for Bridge.shutdown, then up to 5 seconds for ensureClosed, and logs any failure.
        if (previousComputer != null) previousComputer.unload();
        if (previousContext != null) AsyncResourceClose.submit(() -> {
            if (previousComputer != null && previousShutdown != null) try {
                previousShutdown.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException ignored) {}
            previousContext.ensureClosed(5L, TimeUnit.SECONDS);
        }).exceptionally(failure -> { LogUtils.getLogger().warn("Failed to finish CC:Tweaked addon bridge shutdown", failure); return null; });
    }
    private Object decode(Object value, int depth, int[] count) {
        // count is shared across one whole decode pass, so the 4096 limit covers all nested
        // values, while depth limits nesting to 16 levels.
        if (depth > 16 || ++count[0] > 4096) throw new ScriptException("Addon result exceeds the table limit");
        if (!(value instanceof Map<?, ?> data)) return value;
        if ("function".equals(data.get("kind"))) { long ref = ((Number) data.get("ref")).longValue();
            // A Lua function arrives as a reference number; calling the returned ScriptCallable
            // sends a "function" request carrying that ref back to the Lua side.
            return (ScriptCallable) args -> request(Map.of("kind", "function", "ref", ref, "args", arguments(args))); }
        if ("table".equals(data.get("kind"))) {
            var table = new LinkedHashMap<Object, Object>();
            // Each entry is a pair table with its key at 1.0 and its value at 2.0; only the value
            // is decoded.
            if (data.get("entries") instanceof Map<?, ?> entries) for (Object entry : entries.values()) {
                Map<?, ?> pair = (Map<?, ?>) entry;
                table.put(pair.get(1.0), decode(pair.get(2.0), depth + 1, count));
            }
            return table;
        }
        // A map with no known kind decodes to null.
        return null;
    }
    /**
     * Unpacks a Lua-style result table: n (0 when absent) must lie within 0..4096, and element i
     * comes from the key i+1.0.
     */
    private Object[] values(Map<?, ?> values) {
        int count = values.get("n") instanceof Number value ? value.intValue() : 0;
        if (count < 0 || count > 4096) throw new ScriptException("Invalid addon result count");
        Object[] result = new Object[count]; int[] total = { 0 };
        for (int i = 0; i < count; i++) result[i] = decode(values.get(i + 1.0), 0, total);
        return result;
    }
    public final class Bridge implements ILuaAPI {
        /**
         * These captures tie the Bridge to the computer that was live when reset built it.
         */
        private final CompletableFuture<Void> ownerShutdown = shutdown;
        public void shutdown() { if (ownerShutdown != null) ownerShutdown.complete(null); }
        private final Computer owner = computer;
        private final CompletableFuture<ScriptEnvironment> ownerEnvironment = environment;
        /**
         * The owner check makes a Bridge from an earlier reset ignore every call once a newer
         * computer exists.
         */
        private boolean valid() { return !closed && owner != null && owner == computer; }
        public String[] getNames() { return new String[] { "__gng_addon" }; }
        @LuaFunction public List<String> apis() { return valid() ? apiNames : List.of(); }
        @LuaFunction public List<String> modules() { return valid() ? List.copyOf(modules) : List.of(); }
        /**
         * Returns null when no command is queued.
         */
        @LuaFunction public Map<String, Object> next() { return valid() ? commands.poll() : null; }
        @LuaFunction public void ready(Map<?, ?> globals, Map<?, ?> loaded) {
            if (!valid()) return;
            try {
                var api = new LinkedHashMap<String, Object>();
                var preloaded = new LinkedHashMap<String, Object>();
                // Each global and each preloaded module gets its own counter, so the 4096-value
                // limit applies per value.
                globals.forEach((key, value) -> api.put((String) key, decode(value, 0, new int[]{0})));
                loaded.forEach((key, value) -> preloaded.put((String) key, decode(value, 0, new int[]{0})));
                ownerEnvironment.complete(new ScriptEnvironment(api, preloaded));
            } catch (RuntimeException ex) { ownerEnvironment.completeExceptionally(ex); }
        }
        /**
         * Unknown or already-answered ids are ignored. On failure the first returned value becomes
         * the error message, and a malformed result fails the call instead of leaving it waiting.
         */
        @LuaFunction public void complete(long identity, boolean success, Map<?, ?> values) {
            if (!valid()) return;
            var call = pending.remove(identity); if (call == null) return;
            try {
                var output = values(values);
                if (success) call.complete(output);
                else call.completeExceptionally(new ScriptException(output.length == 0 ? "Addon call failed" : Objects.toString(output[0])));
            } catch (RuntimeException ex) { call.completeExceptionally(ex); }
        }
        @LuaFunction public void event(String name, IArguments arguments) throws LuaException {
            if (!valid()) return;
            // Drops the internal wake-up event, task_complete and timer events, and anything
            // beyond the queue cap.
            if (events.size() >= MAX_PENDING || name.equals("__gng_addon_call") || name.equals("task_complete")) return;
            if (name.equals("timer")) return;
            // Slot 0 holds the event name; later slots copy the arguments from index 1 onward.
            var event = new Object[arguments.count()]; event[0] = name;
            for (int i = 1; i < arguments.count(); i++) event[i] = arguments.get(i);
            events.add(event);
        }
    }
}
