/*
 * Gives callers a plain constructor for a LuaJ session while the real engine lives in the private
 * runtime loader. Every interface call is forwarded unchanged to a delegate from
 * `LuaJRuntimes.create`, and this wrapper keeps no state of its own. Constructing the first
 * instance triggers the one-time runtime selection, so its errors can surface here.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.UUID;

/**
 * Delegates to a LuaJ script session created in the private runtime loader.
 */
public final class LuaJScriptSession implements ScriptSession {

    private final ScriptSession delegate;

    public LuaJScriptSession(final UUID id) {
        // The anonymous host overrides nothing. This compiles only because every `ScriptHost`
        // method has a default body.
        this(id, new ScriptHost() { });
    }

    public LuaJScriptSession(final UUID id, final ScriptHost host) {
        // Throws `NullPointerException` for a null id or host, and `IllegalStateException` when
        // the session constructor fails.
        delegate = LuaJRuntimes.create(id, host);
    }

    @Override
    public void register(final ScriptRequest request) {
        delegate.register(request);
    }

    @Override
    public void submit(final ScriptRequest request) {
        delegate.submit(request);
    }

    @Override
    public void submit(final ScriptRequest request, final String port) {
        delegate.submit(request, port);
    }

    @Override
    public boolean acceptsPulse(final String port) {
        return delegate.acceptsPulse(port);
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
    public boolean input(final ScriptInput input) {
        return delegate.input(input);
    }

    @Override
    public boolean monitorInput(final String monitor, final ScriptInput input) {
        return delegate.monitorInput(monitor, input);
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
    public GraphValue output(final String port) {
        return delegate.output(port);
    }

    @Override
    public ScriptOutputChange pollOutput() {
        return delegate.pollOutput();
    }

    @Override
    public void namedEvent(final String name, final GraphValue payload) {
        delegate.namedEvent(name, payload);
    }

    @Override
    public void rednetMessage(
            final int senderId,
            final String protocol,
            final GraphValue message) {
        delegate.rednetMessage(senderId, protocol, message);
    }

    @Override
    public void tick() {
        delegate.tick();
    }

    @Override
    public long drainLoadNanos() {
        return delegate.drainLoadNanos();
    }

    @Override
    public void close() {
        // Closing only forwards to the delegate; the shared runtime loader stays in place for
        // other sessions.
        delegate.close();
    }
}
