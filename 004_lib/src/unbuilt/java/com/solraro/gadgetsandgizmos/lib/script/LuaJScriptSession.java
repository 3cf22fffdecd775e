/*
 * Forwards every ScriptSession call unchanged to a session built by LuaJRuntimes.create, whose
 * engine class lives in a separate class loader. Callers can therefore construct and hold a LuaJ
 * session through an ordinary type. The first construction triggers the one-time runtime
 * selection. Construction fails if no runtime can be loaded or the engine's constructor throws.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.UUID;

/// Keeps the runtime-loaded LuaJ implementation behind the stable script API.
public final class LuaJScriptSession implements ScriptSession {
    private final ScriptSession delegate;

    public LuaJScriptSession(UUID graph) {
        // The host has only ScriptHost's default behaviour.
        this(graph, new ScriptHost() {});
    }

    public LuaJScriptSession(UUID graph, ScriptHost host) {
        // A null graph or host throws NullPointerException; an engine constructor failure arrives
        // as IllegalStateException.
        this.delegate = LuaJRuntimes.create(graph, host);
    }

    @Override
    public void register(ScriptRequest request) {
        delegate.register(request);
    }

    @Override
    public void submit(ScriptRequest request) {
        delegate.submit(request);
    }

    @Override
    public void submit(ScriptRequest request, String changedInput) {
        delegate.submit(request, changedInput);
    }

    @Override
    public boolean acceptsPulse(String changedInput) {
        return delegate.acceptsPulse(changedInput);
    }

    @Override
    public boolean running() {
        return delegate.running();
    }

    @Override
    public ScriptResult poll() {
        return delegate.poll();
    }

    @Override
    public ScriptTerminal terminal() {
        return delegate.terminal();
    }

    @Override
    public GraphValue reference() {
        return delegate.reference();
    }

    @Override
    public boolean input(ScriptInput message) {
        return delegate.input(message);
    }

    @Override
    public boolean monitorInput(String node, ScriptInput message) {
        return delegate.monitorInput(node, message);
    }

    @Override
    public ScriptExecPulse pollExec() {
        return delegate.pollExec();
    }

    @Override
    public ScriptPortChange pollPort() {
        return delegate.pollPort();
    }

    @Override
    public GraphValue output(String port) {
        return delegate.output(port);
    }

    @Override
    public ScriptOutputChange pollOutput() {
        return delegate.pollOutput();
    }

    @Override
    public void namedEvent(String event, GraphValue data) {
        delegate.namedEvent(event, data);
    }

    @Override
    public void rednetMessage(int sender, String protocol, GraphValue data) {
        delegate.rednetMessage(sender, protocol, data);
    }

    @Override
    public void tick() {
        delegate.tick();
    }

    @Override
    public void close() {
        // This wrapper holds no state of its own, so closing is only the delegate's.
        delegate.close();
    }
}
