/*
 * Contract through which a scheduler drives one interpreter. Work arrives through register or
 * submit, tick advances it, and the poll methods hand back results and side effects, returning
 * null when nothing is pending. Most members have inert defaults, so a minimal session only
 * implements submit, tick, poll and close.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

// Owns one isolated interpreter and any state that must survive across cycles.
public interface ScriptSession extends AutoCloseable {
    default void register(ScriptRequest req) { }
    void submit(ScriptRequest req);
    /**
     * By default only the port named "exec" is accepted, as a plain submit, and any other name
     * throws unless an implementation overrides this.
     */
    default void submit(ScriptRequest req, String port) {
        if (!"exec".equals(port)) throw new IllegalArgumentException("Named execution inputs are unavailable");
        submit(req);
    }
    void tick();
    ScriptResult poll();
    default ScriptExecPulse pollExec() { return null; }
    default ScriptTerminal terminal() { return null; }
    default GraphValue reference() { return null; }
    default GraphValue output(String port) { return null; }
    default ScriptPortChange pollPort() { return null; }
    default ScriptOutputChange pollOutput() { return null; }
    default boolean running() { return false; }
    default long drainLoadNanos() { return 0; }
    default boolean input(ScriptInput data) { return false; }
    default boolean monitorInput(String peripheral, ScriptInput data) { return false; }
    default boolean acceptsPulse(String port) { return false; }
    default void namedEvent(String name, GraphValue data) { }
    default void rednetMessage(int sender, String protocol, GraphValue data) { }
    /**
     * Redeclared without a throws clause, so callers can close a session without handling checked
     * exceptions.
     */
    @Override void close();
}
