/*
 * Wraps a ScriptSessions in which every node id gets its own LuaJ runtime, all bound to one inner
 * Host, and forwards run, pulse, tick and the queries by node id. peripherals replaces the device
 * list as a whole, and Host reads the volatile field on each devices or call, so a running script
 * sees the latest list. Host checks the peripheral name and method, then returns an empty result
 * instead of calling a device.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

// Runs source through the normal worker and sandbox for one transient editor owner.
public final class ScriptPreview implements AutoCloseable {
    /**
     * Every callback has an empty default, so a caller overrides only the events it handles.
     */
    public interface Listener {
        default void completed(String node, ScriptResult res) { }
        default void pulsed(String node, ScriptExecPulse pulse) { }
        default void ports(String node, ScriptPortChange change) { }
        default void outputs(String node, ScriptOutputChange change) { }
    }

    private final ScriptSessions sessions = new ScriptSessions(id ->
            LuaJRuntimes.create(id, new Host()));
    private volatile List<ScriptPeripheral> peripherals = List.of();

    public void peripherals(List<ScriptPeripheral> peripherals) {
        // A null list clears the devices, and any other list is copied so later changes by the
        // caller are not seen.
        this.peripherals = peripherals == null ? List.of() : List.copyOf(peripherals);
    }

    /**
     * Returns whatever ScriptSessions.register reports for this node, with the given input values
     * and declared port sets.
     */
    public boolean run(String node, String source, Map<String, GraphValue> inputs,
            Map<String, String> outputs, Set<String> execInputs, Set<String> execOutputs) {
        return sessions.register(node, source, inputs, outputs, true, execInputs, execOutputs);
    }

    public boolean pulse(String node, String port) {
        return sessions.pulse(node, port);
    }

    /**
     * Dispatches every pending completion, pulse, port change and output change through the
     * listener's four callbacks.
     */
    public void tick(Listener listener) {
        sessions.tick(listener::completed, listener::pulsed, listener::ports, listener::outputs);
    }

    public boolean busy(String node) {
        return sessions.busy(node);
    }

    public GraphValue output(String node, String port) {
        return sessions.output(node, port);
    }

    public ScriptTerminal terminal(String node) {
        return sessions.terminal(node);
    }

    public void retain(Set<String> nodes) {
        sessions.retain(nodes);
    }

    @Override
    public void close() {
        sessions.close();
    }

    private final class Host implements ScriptHost {
        @Override
        public List<ScriptDevice> devices() {
            // Each device's type set holds only the peripheral's own type. Aliases, references and
            // methods are copied into immutable sets.
            return peripherals.stream().map(val -> new ScriptDevice(val.name(), val.type(),
                    Set.of(val.type()), Set.copyOf(val.aliases()), Set.copyOf(val.references()),
                    Set.copyOf(val.methods()))).toList();
        }

        @Override
        public Object[] call(String name, String method, List<Object> args) throws Exception {
            // A name or alias matches, and when several peripherals match, the first in list order
            // wins.
            ScriptPeripheral device = peripherals.stream().filter(val -> val.name().equals(name)
                    || val.aliases().contains(name)).findFirst().orElse(null);
            if (device == null) throw new ScriptException("Peripheral is unavailable: " + name);
            // The error lists the available methods separated by commas and leaves the list out
            // when there are none.
            if (!device.methods().contains(method)) {
                throw new ScriptException("No such method " + method + " on " + name
                        + (device.methods().isEmpty() ? "" : "; available: "
                        + device.methods().stream().collect(Collectors.joining(", "))));
            }
            return new Object[0];
        }
    }
}
