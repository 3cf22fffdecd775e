/*
 * Keeps one ScriptSession per owner key, created lazily through the factory with a random UUID per
 * entry, and stamps every request sent to it with a rising revision. register, submit and pulse
 * push new requests into the session, while tick drains the session's port, output, exec and
 * result queues and forwards only events whose id matches and whose revision falls inside the
 * entry's current window. The busy flag is set when work is sent and cleared when a matching
 * result arrives. Simulated and measured load are summed and reset by the drain methods. close
 * closes every session and, when built with a server, undoes the ServerResources registration.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.control.SimulatedComputeProfiler;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.lifecycle.ServerResources;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;

import net.minecraft.server.MinecraftServer;

/** Manage multiple owned script sessions behind stable owner keys */
public final class ScriptSessions implements AutoCloseable {
    /**
     * Receives the entry's UUID and is applied at most once per entry, on the first register or
     * submit for that key.
     */
    private final Function<UUID, ScriptSession> factory;
    private final MinecraftServer server;
    private final Map<String, Entry> entries = new HashMap<>();

    public ScriptSessions(Function<UUID, ScriptSession> factory) {
        this(null, factory);
    }

    public ScriptSessions(MinecraftServer server, Function<UUID, ScriptSession> factory) {
        this.factory = factory;
        this.server = server;
        // Registers this instance with ServerResources for the given server; close later
        // unregisters it.
        if (server != null) ServerResources.register(server, this);
    }

    public boolean register(String key, String source, Map<String, GraphValue> inputs, Map<String, String> outputs) {
        // Exec port names parsed from the source become the exec input and output sets, and
        // autoStart defaults to true.
        var ports = ScriptExecPorts.read(source);
        return register(key, source, inputs, outputs, true, Set.copyOf(ports.inputs()), Set.copyOf(ports.outputs()));
    }

    public boolean register(String key, String source, Map<String, GraphValue> inputs, Map<String, String> outputs, boolean autoStart) {
        var ports = ScriptExecPorts.read(source);
        return register(key, source, inputs, outputs, autoStart, Set.copyOf(ports.inputs()), Set.copyOf(ports.outputs()));
    }

    public boolean register(String key, String source, Map<String, GraphValue> inputs, Map<String, String> outputs,
            boolean autoStart, Set<String> execInputs, Set<String> execOutputs) {
        var entry = entries.computeIfAbsent(key, ignored -> new Entry());
        var prev = entry.req;
        // A request identical in every field returns false without bumping the revision or calling
        // the session, so re-registering the same request every tick costs nothing.
        if (prev != null && prev.source().equals(source) && prev.inputs().equals(inputs) && prev.outputs().equals(outputs)
                && prev.autoStart() == autoStart && prev.execInputs().equals(execInputs) && prev.execOutputs().equals(execOutputs)) {
            return false;
        }
        // Only a new source or autoStart value moves sourceRevision; for example, changing just
        // inputs at revision 3 gives revision 4 with sourceRevision still 3, so events from
        // revision 3 still pass tick's filter.
        var changed = prev == null || !prev.source().equals(source) || prev.autoStart() != autoStart;
        if (prev == null || !prev.source().equals(source)) {
            // The modelled load cost is recomputed only when the source text changes.
            entry.simulatedCost = SimulatedComputeProfiler.luaComplexity(source).loadNanos();
        }
        entry.req = new ScriptRequest(entry.id, ++entry.revision, source, inputs, outputs, autoStart, execInputs, execOutputs);
        entry.pulsed = true;
        if (changed) {
            entry.sourceRevision = entry.revision;
            entry.runningRevision = entry.revision;
            // autoStart scripts count as busy until tick sees a result that clears the flag.
            entry.busy = autoStart;
        }
        if (entry.session == null) entry.session = factory.apply(entry.id);
        entry.session.register(entry.req);
        return true;
    }

    public boolean pulse(String key) {
        return pulse(key, "exec");
    }

    public boolean pulse(String key, String port) {
        var entry = entries.get(key);
        // The simulated pulse count grows even when the session rejects the pulse, and is capped
        // at 4096 until the next drain.
        if (entry != null && entry.req != null) entry.simulatedPulses = Math.min(4096, entry.simulatedPulses + 1);
        if (entry == null || entry.req == null || !entry.session.acceptsPulse(port)) return false;
        var prev = entry.req;
        // Pulses re-send the previous request under a new revision but leave sourceRevision alone,
        // so earlier output and port events remain valid.
        entry.req = new ScriptRequest(entry.id, ++entry.revision, prev.source(), prev.inputs(), prev.outputs(), prev.autoStart(), prev.execInputs(), prev.execOutputs());
        // Records which revision the pulse started, so tick can clear busy when that run executes
        // even if a later register bumps the revision.
        entry.runningRevision = entry.revision;
        entry.busy = true;
        entry.session.submit(entry.req, port);
        return true;
    }

    /** Submit a run request only when the request changed or the owner forces execution while idle */
    public boolean submit(String key, String source, Map<String, GraphValue> inputs, Map<String, String> outputs, boolean force) {
        var entry = entries.computeIfAbsent(key, ignored -> new Entry());
        var prev = entry.req;
        var same = prev != null && prev.source().equals(source) && prev.inputs().equals(inputs) && prev.outputs().equals(outputs);
        // An unchanged request is sent only when forced while idle; force=true while busy still
        // returns false.
        if (same && (!force || entry.busy)) return false;
        // Unlike register, a change of output mapping also moves sourceRevision here.
        var changed = prev == null || !prev.source().equals(source) || !prev.outputs().equals(outputs);
        if (prev == null || !prev.source().equals(source)) {
            entry.simulatedCost = SimulatedComputeProfiler.luaComplexity(source).loadNanos();
        }
        // Unlike pulse, this constructor is given no autoStart value or exec port sets from the
        // previous request.
        entry.req = new ScriptRequest(entry.id, ++entry.revision, source, inputs, outputs);
        if (changed) entry.sourceRevision = entry.revision;
        entry.busy = true;
        if (entry.session == null) entry.session = factory.apply(entry.id);
        entry.session.submit(entry.req);
        return true;
    }

    public void tick(BiConsumer<String, ScriptResult> completed) {
        tick(completed, (key, pulse) -> {});
    }

    public void tick(BiConsumer<String, ScriptResult> completed, BiConsumer<String, ScriptExecPulse> pulsed) {
        tick(completed, pulsed, (key, port) -> {}, (key, output) -> {});
    }

    public void tick(BiConsumer<String, ScriptResult> completed, BiConsumer<String, ScriptExecPulse> pulsed, BiConsumer<String, ScriptPortChange> ports, BiConsumer<String, ScriptOutputChange> outputs) {
        entries.forEach((key, entry) -> {
            // Keys that never registered or submitted have no session and are skipped.
            if (entry.session == null) return;
            entry.session.tick();
            ScriptPortChange port;
            // Queues are drained in the order ports, outputs, exec pulses, results, so callbacks
            // see port and output changes before the completions handled in the same pass.
            while ((port = entry.session.pollPort()) != null) {
                // Events carrying a different id or a revision older than sourceRevision are
                // dropped without notice.
                if (port.id().equals(entry.id) && port.revision() >= entry.sourceRevision) ports.accept(key, port);
            }
            ScriptOutputChange change;
            while ((change = entry.session.pollOutput()) != null) {
                if (change.id().equals(entry.id) && change.revision() >= entry.sourceRevision) outputs.accept(key, change);
            }
            ScriptExecPulse pulse;
            while ((pulse = entry.session.pollExec()) != null) {
                // Exec pulses must also not be newer than the entry's current revision.
                if (pulse.id().equals(entry.id) && pulse.revision() >= entry.sourceRevision && pulse.revision() <= entry.revision) pulsed.accept(key, pulse);
            }
            ScriptResult res;
            while ((res = entry.session.poll()) != null) {
                if (!res.id().equals(entry.id) || res.revision() < entry.sourceRevision || res.revision() > entry.revision) continue;
                // Results are ordered by revision, then sequence; with (5,2) already delivered,
                // (5,1) is dropped while (5,3) or (6,0) is delivered.
                if (res.revision() > entry.completedRevision
                        || res.revision() == entry.completedRevision && res.sequence() > entry.completedSequence) {
                    entry.completedRevision = res.revision();
                    entry.completedSequence = res.sequence();
                    // Busy clears on a result for the latest revision, or on an executed result of
                    // the pulsed run; e.g. pulse at revision 7, register bumps to 8, executed
                    // result 7 still clears it.
                    if (res.revision() == entry.revision || entry.pulsed && res.executed() && res.revision() == entry.runningRevision) entry.busy = false;
                    completed.accept(key, res);
                }
            }
        });
    }

    /** Modelled script host work across all owners since the last call */
    public long drainSimulatedLoadNanos() {
        long total = 0;
        for (var entry : entries.values()) {
            if (entry.req == null) continue;
            // Scripts that are not autoStart are charged at most 1000 resident nanoseconds.
            long resident = entry.req.autoStart() ? entry.simulatedCost : Math.min(1_000, entry.simulatedCost);
            // Each counted pulse is charged the full load cost, capped at one trillion nanoseconds
            // per entry.
            long pulses = Math.min(1_000_000_000_000L, entry.simulatedCost * entry.simulatedPulses);
            total = SimulatedComputeProfiler.add(total, SimulatedComputeProfiler.add(resident, pulses));
            // The pulse counter resets so each call reports only work since the previous drain.
            entry.simulatedPulses = 0;
        }
        return total;
    }

    /** Total load time measured across all owned workers since the last call */
    public long drainLoadNanos() {
        long total = 0;
        for (var entry : entries.values()) {
            // Negative values reported by a session count as zero.
            if (entry.session != null) total += Math.max(0, entry.session.drainLoadNanos());
        }
        return total;
    }

    public void drainLoadNanos(ObjLongConsumer<String> measured) {
        entries.forEach((key, entry) -> {
            if (entry.session == null) return;
            var val = Math.max(0L, entry.session.drainLoadNanos());
            // Keys with nothing measured are left out of the callback.
            if (val > 0) measured.accept(key, val);
        });
    }

    public boolean busy(String key) {
        var entry = entries.get(key);
        // Busy if the entry's own flag is set or its session reports it is running.
        return entry != null && (entry.busy || entry.session != null && entry.session.running());
    }

    public ScriptRequest request(String key) {
        var entry = entries.get(key);
        return entry == null ? null : entry.req;
    }

    public ScriptTerminal terminal(String key) {
        var entry = entries.get(key);
        return entry == null || entry.session == null ? null : entry.session.terminal();
    }

    public GraphValue reference(String key) {
        var entry = entries.get(key);
        return entry == null || entry.session == null ? null : entry.session.reference();
    }

    public void remove(String key) {
        var entry = entries.remove(key);
        if (entry != null && entry.session != null) entry.session.close();
    }

    public void retain(Set<String> keys) {
        // Entries whose keys are absent from the set are removed and their sessions closed in the
        // same pass.
        entries.entrySet().removeIf(entry -> {
            if (keys.contains(entry.getKey())) return false;
            if (entry.getValue().session != null) entry.getValue().session.close();
            return true;
        });
    }

    public void namedEvent(String name, GraphValue data) {
        entries.values().forEach(entry -> {
            // Named events go to every session, whatever its autoStart setting.
            if (entry.session != null) entry.session.namedEvent(name, data);
        });
    }

    public void rednetMessage(int sender, String protocol, GraphValue data) {
        entries.values().forEach(entry -> {
            // Rednet messages reach only entries whose current request has autoStart set.
            if (entry.session != null && entry.req != null && entry.req.autoStart()) {
                entry.session.rednetMessage(sender, protocol, data);
            }
        });
    }

    public GraphValue output(String key, String name) {
        var entry = entries.get(key);
        return entry == null || entry.session == null ? null : entry.session.output(name);
    }

    @Override
    public void close() {
        try {
            // Retaining an empty set closes and removes every entry; the finally block still
            // unregisters from the server if a close throws.
            retain(Set.of());
        } finally {
            if (server != null) ServerResources.unregister(server, this);
        }
    }

    private static final class Entry {
        /**
         * A removed and re-added key gets a fresh id, so events still queued under the old id
         * cannot match.
         */
        private final UUID id = UUID.randomUUID();
        /**
         * Bumped for every new request; tick accepts events only between sourceRevision and this
         * value.
         */
        private long revision;
        private long sourceRevision;
        /**
         * Together with completedSequence, marks the newest result already handed to the completed
         * callback.
         */
        private long completedRevision;
        private long completedSequence;
        private long runningRevision;
        /**
         * Set by register and never cleared here, so the pulsed-run rule in tick applies only to
         * keys that have been registered.
         */
        private boolean pulsed;
        private ScriptRequest req;
        private ScriptSession session;
        private boolean busy;
        private long simulatedCost;
        private int simulatedPulses;
    }
}
