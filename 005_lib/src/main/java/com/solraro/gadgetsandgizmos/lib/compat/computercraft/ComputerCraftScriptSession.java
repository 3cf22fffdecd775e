/*
 * Runs a graph script as Lua inside a CC:Tweaked virtual computer and relays values between the
 * script graph and that computer. The graph side calls register or submit to hand over requests,
 * tick to advance the computer, and the poll methods to drain results, pulses, port changes and
 * output deltas. The Lua runtime, written into the root mount as startup.lua, calls back through
 * the Bridge API to pull each new request from next() and to push outputs, pulses, port
 * declarations, terminal frames and completion. Bridge calls come from the running computer, so
 * all shared state is read and written under the session's monitor. One static Host per server
 * holds the shared ComputerContext; install() must run once so its main-thread scheduler is ticked
 * and it is closed when the server stops.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.display.VirtualDisplaySources;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.TargetGraphNodes;
import com.solraro.gadgetsandgizmos.lib.script.LuaScripts;
import com.solraro.gadgetsandgizmos.lib.script.ScriptExecPulse;
import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.script.ScriptOutputChange;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPortChange;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPortDeclarations;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPorts;
import com.solraro.gadgetsandgizmos.lib.script.ScriptRequest;
import com.solraro.gadgetsandgizmos.lib.script.ScriptResult;
import com.solraro.gadgetsandgizmos.lib.script.ScriptSession;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminalFrames;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminalSize;
import com.solraro.gadgetsandgizmos.lib.script.ScriptUpdate;
import com.solraro.gadgetsandgizmos.lib.script.ScriptValues;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.core.ComputerContext;
import dan200.computercraft.core.computer.Computer;
import dan200.computercraft.core.computer.ComputerEnvironment;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.core.computer.mainthread.MainThread;
import dan200.computercraft.core.filesystem.MemoryMount;
import dan200.computercraft.core.metrics.MetricsObserver;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.impl.GenericSources;
import dan200.computercraft.shared.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A session is started by register, restarted whenever the source or autoStart flag changes, and
 * closed once; after close every entry point returns early.
 */
public class ComputerCraftScriptSession implements ScriptSession {
    /**
     * Filled lazily by the constructor through computeIfAbsent and emptied only by the
     * server-stopped listener, so every session on a server shares one Host.
     */
    private static final Map<MinecraftServer, Host> HOSTS = new HashMap<>();
    /**
     * Watchdog limit: if Bridge.next has not been called within this many nanoseconds of start(),
     * tick reports a startup failure.
     */
    private static final long MAX_BOOT_TIME = TimeUnit.SECONDS.toNanos(10);
    /**
     * Guards install() so the two event listeners are registered at most once.
     */
    private static boolean installed;

    private final ComputerScriptHost owner;
    private final UUID id;
    private final Host host;
    private final AutoCloseable displaySource;
    /**
     * Passed to the computer as its metrics observer; drainLoadNanos hands the accumulated time to
     * the caller.
     */
    private final ComputerCraftLoadObserver load = new ComputerCraftLoadObserver();
    private Computer computer;
    private List<String> addonApis = List.of();
    private WritableMount workspaceMount;
    private final ComputerCraftMediaVolumes media = new ComputerCraftMediaVolumes();
    private VirtualWirelessModem modem;
    private Terminal terminal;
    /**
     * Bumped by the terminal's change callback; captureTerminal compares it with
     * sampledTerminalVersion to skip unchanged snapshots.
     */
    private final AtomicLong terminalVersion = new AtomicLong();
    /**
     * -1 can never equal the counter, which starts at 0 and only grows, so the first capture after
     * start always takes a snapshot.
     */
    private long sampledTerminalVersion = -1;
    private ScriptTerminal terminalSnapshot;
    /**
     * Frame drawn by the Lua side through terminalFrame; while set, it takes precedence over the
     * native terminal.
     */
    private ScriptTerminal extendedTerminal;
    /**
     * Insertion order keeps monitor frames published in the order Lua reported them; tick flushes
     * this map every tick.
     */
    private final Map<String, ScriptTerminal> pendingMonitorFrames = new LinkedHashMap<>();
    /**
     * registered is the latest request from the graph, synchronizedRequest the last one handed to
     * Lua by next(), pending a request waiting to run an exec handler, and active the one whose
     * handler is running.
     */
    private ScriptRequest registered;
    private ScriptRequest synchronizedRequest;
    private ScriptRequest pending;
    private ScriptRequest active;
    private String pendingPort;
    /**
     * Holds the DynamicInputs, DynamicOutputs, LuaExecInputs, LuaExecOutputs and LuaDeclaredPorts
     * compounds plus the ownership flag set in register.
     */
    private final CompoundTag portData = new CompoundTag();
    private final Map<String, GraphValue> outputValues = new LinkedHashMap<>();
    /**
     * changedOutputs and removedOutputs are kept disjoint: outputs() and port() take a name out of
     * one set whenever they put it into the other.
     */
    private final Map<String, GraphValue> changedOutputs = new LinkedHashMap<>();
    private final Set<String> removedOutputs = new HashSet<>();
    private final ArrayDeque<ScriptResult> completed = new ArrayDeque<>();
    private final ArrayDeque<ScriptExecPulse> execPulses = new ArrayDeque<>();
    private final ArrayDeque<ScriptPortChange> portChanges = new ArrayDeque<>();
    private final ArrayDeque<LocalRednetMessage> localMessages = new ArrayDeque<>();
    private long bootTime;
    /**
     * Stamped into every ScriptResult; it is pre-incremented, so the first result of a session
     * carries 1.
     */
    private long sequence;
    private boolean closed;
    private boolean booted;
    private boolean initialized;
    private boolean mainRunning;
    private boolean handlerRunning;
    /**
     * When true, outputs survive a source change and are sent to the new script as "retained";
     * next() resets it after one handoff.
     */
    private boolean persistentOutputs;
    /**
     * Volatile because the computer environment reads these outside the session monitor, while
     * updateClock writes them during tick and start.
     */
    private volatile int day;
    private volatile double time;

    public ComputerCraftScriptSession(ComputerScriptHost owner, UUID id) {
        this(owner, id, null);
    }

    /**
     * A null workspaceMount makes start() use a 1 MiB in-memory root and lets updateMedia attach
     * the owner's media; with a workspace, no media is attached.
     */
    public ComputerCraftScriptSession(ComputerScriptHost owner, UUID id, WritableMount workspaceMount) {
        this.workspaceMount = workspaceMount;
        this.owner = owner;
        this.id = id;
        this.host = HOSTS.computeIfAbsent(owner.server(), Host::new);
        this.displaySource = VirtualDisplaySources.register(owner.server(), id,
                (width, height) -> {
                    var snapshot = terminal();
                    return snapshot == null ? new CompoundTag() : snapshot.displayFrame();
                }, this::input, this::canAccess);
    }

    private boolean canAccess(ServerPlayer player) {
        // A null player stands for an internal caller and is always allowed; real players are
        // checked against the owner.
        return player == null || owner.canAccess(player);
    }

    @Override
    public boolean input(ScriptInput input) {
        return input(null, input);
    }

    /**
     * Returns false while closed, before start, or when the player lacks access; otherwise it
     * queues the input as a computer event, with arguments sized to the current terminal.
     */
    public synchronized boolean input(ServerPlayer player, ScriptInput input) {
        if (closed || computer == null || terminal == null) return false;
        if (!canAccess(player)) return false;
        computer.queueEvent(input.event(),
                input.arguments(terminal.getWidth(), terminal.getHeight()));
        return true;
    }

    public static void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            var host = HOSTS.get(event.getServer());
            // Runs the main-thread tasks that computers on this server have queued, once per
            // server tick.
            if (host != null) host.mainThread.tick();
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            var host = HOSTS.remove(event.getServer());
            if (host == null) return;
            // Iterates a copy because close() calls stop(), which removes the session from
            // host.sessions.
            for (var session : List.copyOf(host.sessions)) session.close();
            VirtualDisplaySources.clear(event.getServer());
            try {
                // Waits at most one second for the shared context's computer threads to finish.
                host.ctx.ensureClosed(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    public synchronized void register(ScriptRequest req) {
        if (closed) return;
        var prev = registered;
        var changed = prev == null || !prev.source().equals(req.source())
                || prev.autoStart() != req.autoStart();
        // Copied before portData is wiped, so the declared ports of the old source can be restored
        // below.
        var previousPorts = portData.copy();
        if (changed) {
            stop();
            if (!persistentOutputs) outputValues.clear();
            // The key set is copied first so that removing entries does not alter the collection
            // being iterated.
            portData.getAllKeys().stream().toList().forEach(portData::remove);
            schema(req, null);
            portData.putBoolean("LuaPortOwnershipTracked", true);
            if (prev != null) {
                portData.put("LuaDeclaredPorts",
                        previousPorts.getCompound("LuaDeclaredPorts").copy());
                ScriptPorts.reconcile(portData, prev.source(), req.source());
            }
        } else {
            schema(req, prev);
        }
        registered = req;
        if (changed) start();
        else if (computer != null) computer.queueEvent("__gng_script", null);
    }

    @Override
    public synchronized void submit(ScriptRequest req) {
        register(req);
    }

    @Override
    public synchronized void submit(ScriptRequest req, String port) {
        // acceptsPulse guarantees a live computer for the queueEvent below; if register restarts
        // the computer, stop() clears pending before it is set here, so the pulse goes to the new
        // computer.
        if (!acceptsPulse(port)) return;
        register(req);
        pending = req;
        pendingPort = port;
        computer.queueEvent("__gng_script", null);
    }

    @Override
    public synchronized boolean acceptsPulse(String port) {
        return !closed && computer != null && initialized && !handlerRunning && pending == null
                && active == null && portData.getCompound("LuaExecInputs").contains(port);
    }

    @Override
    public synchronized boolean running() {
        // A started computer that has not yet called next() also counts as running.
        return mainRunning || handlerRunning || pending != null
                || !booted && computer != null;
    }

    @Override
    public long drainLoadNanos() {
        return load.drain();
    }

    @Override
    public synchronized ScriptResult poll() {
        return completed.poll();
    }

    @Override
    public synchronized GraphValue output(String name) {
        return outputValues.get(name);
    }

    @Override
    public synchronized GraphValue reference() {
        return TargetGraphNodes.reference(VirtualDisplaySources.reference(id));
    }

    @Override
    public synchronized ScriptExecPulse pollExec() {
        return execPulses.poll();
    }

    @Override
    public synchronized ScriptPortChange pollPort() {
        return portChanges.poll();
    }

    @Override
    public synchronized ScriptOutputChange pollOutput() {
        // Returns null when nothing changed since the last poll; otherwise it batches the changes
        // under the current revision and resets both sets.
        if (registered == null || changedOutputs.isEmpty() && removedOutputs.isEmpty()) return null;
        var res = new ScriptOutputChange(id, registered.revision(), changedOutputs, removedOutputs);
        changedOutputs.clear();
        removedOutputs.clear();
        return res;
    }

    /**
     * The input named "name" never becomes a dynamic port. With a null prev every name counts as
     * new, which matches the freshly wiped portData used on restart.
     */
    private void schema(ScriptRequest req, ScriptRequest prev) {
        schema("DynamicInputs", "any",
                req.inputs().keySet().stream().filter(name -> !"name".equals(name)).collect(Collectors.toSet()),
                prev == null ? Set.of() : prev.inputs().keySet());
        schema("DynamicOutputs", "any", req.outputs().keySet(),
                prev == null ? Set.of() : prev.outputs().keySet());
        schema("LuaExecInputs", "exec", req.execInputs(),
                prev == null ? Set.of() : prev.execInputs());
        schema("LuaExecOutputs", "exec", req.execOutputs(),
                prev == null ? Set.of() : prev.execOutputs());
    }

    /**
     * Example: prev {a,b} and next {b,c} remove a, add c with the given type, and leave b's entry
     * untouched. The compound is put back afterwards so that one created for a missing key is
     * stored.
     */
    private void schema(String key, String type, Set<String> next, Set<String> prev) {
        var data = portData.getCompound(key);
        for (var name : prev) if (!next.contains(name)) data.remove(name);
        for (var name : next) if (!prev.contains(name)) data.putString(name, type);
        portData.put(key, data);
    }

    /**
     * Truncates an existing file, and loops because a channel write may accept only part of the
     * buffer.
     */
    private static void writeFile(WritableMount mount, String path, byte[] contents)
            throws IOException {
        try (var channel = mount.openFile(path, Set.of(
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING))) {
            var bytes = ByteBuffer.wrap(contents);
            while (bytes.hasRemaining()) channel.write(bytes);
        }
    }

    /**
     * Order matters: the clock and media are refreshed before the environment can read them, and
     * Bridge is built only after computer is assigned because it captures that reference to
     * validate later calls.
     */
    private void start() {
        bootTime = System.nanoTime();
        booted = false;
        updateClock();
        updateMedia();
        var env = new ComputerEnvironment() {
            public int getDay() {
                return day;
            }

            public double getTimeOfDay() {
                return time;
            }

            public MetricsObserver getMetrics() {
                return load;
            }

            // Any existing "startup" entry is deleted so that the freshly written startup.lua
            // runtime is what boots, and .settings turns off multishell and disk startup.
            public WritableMount createRootMount() {
                try (var stream = ScriptSession.class.getResourceAsStream("runtime.lua")) {
                    if (stream == null) throw new IllegalStateException("Lua runtime is unavailable");
                    var mount = workspaceMount == null
                            ? new MemoryMount(1 << 20)
                            : workspaceMount;
                    if (mount.exists("startup")) mount.delete("startup");
                    writeFile(mount, "startup.lua", stream.readAllBytes());
                    writeFile(mount, ".settings",
                            "{[\"bios.use_multishell\"]=false,[\"shell.allow_disk_startup\"]=false}"
                                    .getBytes(StandardCharsets.UTF_8));
                    return mount;
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot load Lua runtime", ex);
                }
            }
        };
        // A 51 by 19 colour terminal whose change callback bumps terminalVersion.
        terminal = new Terminal(51, 19, true, terminalVersion::incrementAndGet);
        sampledTerminalVersion = -1;
        // Masking with Integer.MAX_VALUE clears the sign bit, so the computer id is never
        // negative; a hash of -1 becomes 2147483647.
        computer = new Computer(host.ctx, env, terminal, id.hashCode() & Integer.MAX_VALUE);
        // Registered with the host so the server-stopped listener can close this session.
        host.sessions.add(this);
        computer.setLabel("Lua " + id);
        computer.addApi(new Bridge());
        // The owner's peripheral is attached on the back and the virtual wireless modem on the
        // left.
        computer.getEnvironment().setPeripheral(ComputerSide.BACK, owner.peripheral());
        modem = new VirtualWirelessModem(ComputerCraftAPI.getWirelessNetwork(owner.server()),
                Config.modemRange);
        updateModemPosition();
        computer.getEnvironment().setPeripheral(ComputerSide.LEFT, modem);
        addonApis = ComputerCraftAddonApis.install(computer, () -> (ServerLevel) owner.level(),
                () -> BlockPos.containing(owner.worldPosition()));
        computer.turnOn();
    }

    /**
     * If updating the media fails with an IOException, all media is disconnected.
     */
    private void updateMedia() {
        try {
            media.update(workspaceMount == null ? owner.media() : List.of());
        } catch (IOException ex) {
            media.disconnect();
        }
    }

    @Override
    public synchronized void tick() {
        if (closed || computer == null) return;
        updateClock();
        updateMedia();
        updateModemPosition();
        computer.tick();
        pendingMonitorFrames.forEach((name, frame) -> owner.publishMonitor(name, id, frame));
        pendingMonitorFrames.clear();
        // Two failures are detected: a booted computer that has switched off, or one that has not
        // booted within MAX_BOOT_TIME.
        if (booted && !computer.isOn()
                || !booted && System.nanoTime() - bootTime > MAX_BOOT_TIME) {
            var error = booted ? "Computer stopped before the script completed"
                    : "CC:Tweaked computer could not start";
            var req = registered;
            stop();
            // The result is added after stop(), because stop() empties the completed queue.
            if (req != null) {
                completed.add(new ScriptResult(id, req.revision(), outputValues, error, true, ++sequence, "startup"));
            }
        }
    }

    private void updateClock() {
        // The 6000 offset maps world time 0 to 6.0; for example, day time 18000 gives tick 24000,
        // so day 2 at time 0.0.
        var tick = owner.level().getDayTime() + 6000;
        day = (int) (tick / 24000) + 1;
        time = tick % 24000 / 1000.0;
    }

    @Override
    public synchronized void namedEvent(String name, GraphValue data) {
        if (computer == null || closed) return;
        // The payload is encoded to a Lua value before being queued.
        computer.queueEvent("gng_named_event", new Object[]{name, ScriptValues.encode(data)});
    }

    @Override
    public synchronized void rednetMessage(int sender, String protocol, GraphValue data) {
        // Messages are buffered only for autoStart scripts, at most 128 of them with the oldest
        // dropped, and are delivered later by waiting().
        if (closed || registered == null || !registered.autoStart()) return;
        if (localMessages.size() >= 128) localMessages.removeFirst();
        localMessages.addLast(new LocalRednetMessage(sender, protocol, data));
    }

    private record LocalRednetMessage(int sender, String protocol, GraphValue data) {
    }

    private void updateModemPosition() {
        if (modem == null) return;
        var level = owner.level();
        var position = owner.worldPosition();
        modem.position(level, position);
    }

    /**
     * Tears down the computer, modem, terminal state and queues, but keeps registered,
     * outputValues and portData so that a restart can reuse them.
     */
    private void stop() {
        if (modem != null) {
            modem.close();
            modem = null;
        }
        if (computer != null) computer.unload();
        host.sessions.remove(this);
        computer = null;
        terminal = null;
        terminalSnapshot = null;
        extendedTerminal = null;
        pendingMonitorFrames.clear();
        // Terminal frames for this id are released only while the owner still has a level.
        if (owner.level() != null) ScriptTerminalFrames.release(owner.server(), id);
        synchronizedRequest = null;
        active = null;
        pending = null;
        initialized = false;
        mainRunning = false;
        handlerRunning = false;
        execPulses.clear();
        portChanges.clear();
        changedOutputs.clear();
        removedOutputs.clear();
        completed.clear();
        localMessages.clear();
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        media.close();
        stop();
        outputValues.clear();
        registered = null;
        workspaceMount = null;
        try {
            displaySource.close();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot release Lua display source", ex);
        }
    }

    /**
     * Exposed to Lua as the "__gng_script" API. The owner field captures the computer that was
     * live when this Bridge was built, and valid() rejects calls once that computer has been
     * replaced or the session has closed.
     */
    public final class Bridge implements ILuaAPI {
        private final Computer owner = ComputerCraftScriptSession.this.computer;

        @Override
        public String[] getNames() {
            return new String[]{"__gng_script"};
        }

        private boolean valid() {
            return !closed && owner == ComputerCraftScriptSession.this.computer;
        }

        @LuaFunction
        public List<String> addonApis() {
            return addonApis;
        }

        @LuaFunction
        public String terminalSource(String name) throws LuaException {
            // Only these three resource names may be read; any other name raises a Lua error.
            if (!Set.of("terminal.lua", "native_terminal.lua", "terminal_os.lua").contains(name)) {
                throw new LuaException("Unknown terminal resource");
            }
            try (var stream = ScriptSession.class.getResourceAsStream(name)) {
                if (stream == null) throw new IllegalStateException("Missing terminal resource");
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new LuaException("Cannot read terminal resource");
            }
        }

        @LuaFunction
        public void terminalFrame(Map<?, ?> frame, Map<?, ?> monitors) throws LuaException {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                try {
                    extendedTerminal = ScriptTerminal.fromData(frame);
                    terminalSnapshot = extendedTerminal;
                    if (monitors.size() > 128) {
                        throw new IllegalArgumentException("Too many terminal monitors");
                    }
                    for (var entry : monitors.entrySet()) {
                        if (entry.getKey() instanceof String name
                                && entry.getValue() instanceof Map<?, ?> data) {
                            pendingMonitorFrames.put(name, ScriptTerminal.fromData(data));
                        }
                    }
                } catch (RuntimeException ex) {
                    throw new LuaException(ex.getMessage());
                }
            }
        }

        @LuaFunction
        public void resize(int width, int height) throws LuaException {
            try {
                ScriptTerminalSize.validate(width, height);
            } catch (IllegalArgumentException ex) {
                throw new LuaException(ex.getMessage());
            }
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                if (terminal.getWidth() == width && terminal.getHeight() == height) return;
                terminal.resize(width, height);
                computer.queueEvent("term_resize", null);
            }
        }

        @LuaFunction
        public Map<String, Object> next() {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return null;
                booted = true;
                try {
                    media.apply(computer.getAPIEnvironment().getFileSystem());
                } catch (IOException ex) {
                    if (registered != null) {
                        completed.add(ScriptResult.failure(registered,
                                "Cannot mount compute storage: " + ex.getMessage()));
                    }
                    return null;
                }
                // Identity comparison: with no pulse pending and the current request already
                // delivered, there is nothing to send.
                if (pending == null && synchronizedRequest == registered) return null;
                var req = pending == null ? registered : pending;
                if (req == null) return null;
                var update = new LinkedHashMap<String, Object>();
                update.put("revision", req.revision());
                if (pending != null) {
                    active = pending;
                    pending = null;
                    handlerRunning = true;
                    update.put("run", true);
                    update.put("exec", pendingPort);
                }
                var delta = ScriptUpdate.between(synchronizedRequest, req);
                if (delta.source() != null || synchronizedRequest == null
                        || synchronizedRequest.autoStart() != req.autoStart()) {
                    update.put("source", LuaScripts.function(req.source()));
                    update.put("autoStart", req.autoStart());
                    var retained = new LinkedHashMap<String, Object>();
                    if (persistentOutputs) {
                        outputValues.forEach((name, value) -> retained.put(name, ScriptValues.encode(value)));
                    }
                    update.put("retained", retained);
                    // Persistence is a one-shot handoff; the new script must enable it again to
                    // keep outputs across the next source change.
                    persistentOutputs = false;
                    mainRunning = req.autoStart();
                }
                if (delta.outputs() != null) {
                    var defaults = new LinkedHashMap<String, Object>();
                    delta.outputs().forEach((name, type) ->
                            defaults.put(name, ScriptValues.defaultValue(type)));
                    update.put("defaults", defaults);
                }
                var inputs = new LinkedHashMap<String, Object>();
                delta.inputs().forEach((name, value) -> inputs.put(name, ScriptValues.encode(value)));
                if (!inputs.isEmpty()) update.put("inputs", inputs);
                if (!delta.removed().isEmpty()) update.put("removed", delta.removed().toArray(String[]::new));
                if (synchronizedRequest == null
                        || !req.execInputs().equals(synchronizedRequest.execInputs())) {
                    update.put("execInputs", flags(req.execInputs()));
                }
                if (synchronizedRequest == null
                        || !req.execOutputs().equals(synchronizedRequest.execOutputs())) {
                    update.put("execOutputs", flags(req.execOutputs()));
                }
                synchronizedRequest = req;
                return update;
            }
        }

        /**
         * Turns a name set into a table mapping each name to true, so Lua can look a port up by
         * key.
         */
        private Map<String, Boolean> flags(Set<String> names) {
            var res = new LinkedHashMap<String, Boolean>();
            names.forEach(name -> res.put(name, true));
            return res;
        }

        @LuaFunction
        public void validated(long revision, String error) {
            synchronized (ComputerCraftScriptSession.this) {
                if (valid()) completed.add(new ScriptResult(id, revision, Map.of(), error, false, ++sequence, "startup"));
            }
        }

        @LuaFunction
        public void complete(long revision, String error, String port) {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                if ("startup".equals(port)) mainRunning = false;
                else {
                    active = null;
                    handlerRunning = false;
                }
                completed.add(new ScriptResult(id, registered == null ? revision : registered.revision(),
                        outputValues, error, true, ++sequence, port));
            }
        }

        @LuaFunction
        public void ready(boolean main, boolean handler, boolean ready) {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                mainRunning = main;
                handlerRunning = handler;
                initialized = ready;
            }
        }

        @LuaFunction
        public void waiting(String main, String handler) throws LuaException {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                if (!"task_complete".equals(main) && !"task_complete".equals(handler)) {
                    captureTerminal();
                }
                if (modem == null || !modem.isOpen(65535)) return;
                if (!Set.of("*", "rednet_message").contains(main)
                        && !Set.of("*", "rednet_message").contains(handler)) return;
                while (!localMessages.isEmpty()) {
                    var message = localMessages.removeFirst();
                    computer.queueEvent("rednet_message", new Object[]{
                            message.sender(), ScriptValues.encode(message.data()), message.protocol()});
                }
            }
        }

        @LuaFunction
        public void persistence(boolean enabled) {
            synchronized (ComputerCraftScriptSession.this) {
                if (valid()) persistentOutputs = enabled;
            }
        }

        @LuaFunction
        public void port(String name, boolean output, boolean execution, boolean remove, int line)
                throws LuaException {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid() || registered == null) return;
                try {
                    var declaration = ScriptPortDeclarations.at(registered.source(), line, output, execution, name);
                    var before = ScriptPorts.snapshot(portData);
                    var previous = portData.copy();
                    ScriptPorts.programmatic(portData, name, output, execution, remove, declaration);
                    if (before.equals(ScriptPorts.snapshot(portData))) return;
                    // Capped at 128 queued changes until the graph drains them with pollPort.
                    if (portChanges.size() >= 128) {
                        portData.getAllKeys().stream().toList().forEach(portData::remove);
                        portData.merge(previous);
                        throw new IllegalArgumentException("Too many port changes");
                    }
                    portChanges.add(new ScriptPortChange(
                            id, registered.revision(), name, output, execution, remove, declaration));
                    if (output && !execution && remove) {
                        outputValues.remove(name);
                        changedOutputs.remove(name);
                        removedOutputs.add(name);
                    }
                } catch (IllegalArgumentException ex) {
                    throw new LuaException(ex.getMessage());
                }
            }
        }

        @LuaFunction
        public void outputs(long revision, Map<?, ?> changes, Map<?, ?> removed) throws LuaException {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid()) return;
                try {
                    var schema = new LinkedHashMap<String, String>();
                    for (var key : changes.keySet()) {
                        if (key instanceof String name
                                && portData.getCompound("DynamicOutputs").contains(name)) {
                            schema.put(name, "any");
                        }
                    }
                    ScriptValues.outputs(changes, schema).forEach((name, value) -> {
                        // put returns the previous value, or null for a new name; so rewriting 3
                        // over 3 records nothing, while a first write always counts as a change.
                        if (!value.equals(outputValues.put(name, value))) {
                            changedOutputs.put(name, value);
                            removedOutputs.remove(name);
                        }
                    });
                    for (var value : removed.values()) {
                        if (value instanceof String name && outputValues.remove(name) != null) {
                            changedOutputs.remove(name);
                            removedOutputs.add(name);
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    throw new LuaException(ex.getMessage());
                }
            }
        }

        @LuaFunction
        public void pulse(String port) throws LuaException {
            synchronized (ComputerCraftScriptSession.this) {
                if (!valid() || registered == null) return;
                if (!portData.getCompound("LuaExecOutputs").contains(port)) {
                    throw new LuaException("Unknown execution output");
                }
                if (execPulses.size() >= 128) {
                    throw new LuaException("Too many execution pulses");
                }
                execPulses.add(new ScriptExecPulse(id, registered.revision(), port, outputValues));
            }
        }
    }

    @Override
    public synchronized ScriptTerminal terminal() {
        if (initialized) return terminalSnapshot;
        return captureTerminal();
    }

    /**
     * A Lua-drawn frame wins; otherwise a new snapshot is taken only when terminalVersion has
     * moved, with the terminal locked so it is read in one consistent state.
     */
    private ScriptTerminal captureTerminal() {
        if (extendedTerminal != null) {
            terminalSnapshot = extendedTerminal;
            return terminalSnapshot;
        }
        if (terminal == null) return null;
        synchronized (terminal) {
            var version = terminalVersion.get();
            if (sampledTerminalVersion == version && terminalSnapshot != null) {
                return terminalSnapshot;
            }
            terminalSnapshot = ComputerCraftTerminalColors.snapshot(terminal);
            sampledTerminalVersion = version;
            return terminalSnapshot;
        }
    }

    /**
     * One per server; it supplies host strings and resource access to the ComputerContext that all
     * of that server's sessions share.
     */
    private static final class Host implements ComputerCraftEnvironment {
        private final MinecraftServer server;
        private final MainThread mainThread = new MainThread();
        private final ComputerContext ctx;
        private final Set<ComputerCraftScriptSession> sessions = new HashSet<>();

        private Host(MinecraftServer server) {
            this.server = server;
            ctx = ComputerContext.builder(this)
                    .mainThreadScheduler(mainThread)
                    .genericMethods(GenericSources.getAllMethods())
                    .build();
        }

        public String getHostString() {
            return "ComputerCraft " + ComputerCraftAPI.getInstalledVersion() + " (Minecraft "
                    + SharedConstants.getCurrentVersion().getName() + ")";
        }

        public String getUserAgent() {
            return "computercraft/" + ComputerCraftAPI.getInstalledVersion();
        }

        @Override
        public Mount createResourceMount(String domain, String path) {
            return ComputerCraftAPI.createResourceMount(server, domain, path);
        }

        /**
         * Returns null when the resource is missing or cannot be opened.
         */
        @Override
        public InputStream createResourceFile(String domain, String path) {
            try {
                var res = server.getResourceManager()
                        .getResource(ResourceLocation.fromNamespaceAndPath(domain, path));
                return res.isEmpty() ? null : res.get().open();
            } catch (IOException ex) {
                return null;
            }
        }
    }
}
