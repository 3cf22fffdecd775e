/*
 * Holds the current draft graph under a revision number and mirrors it into a Host while visible.
 * replace acts as a compare-and-set on the revision and reconciles the host from the old graph to
 * the new. Hiding closes the host; showing again reconciles from null. tick forwards to the host
 * at most once per distinct tick value, and close is final.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Objects;

public final class GraphDraftSession<G> {
    public interface Host<G> {
        void reconcile(G previous, G next);

        void tick(G graph);

        void close();
    }

    private final Host<G> host;
    private G graph;
    /**
     * -1 marks "no graph yet", so the first replace must pass expectedRevision -1.
     */
    private long revision = -1L;
    private long lastTick = Long.MIN_VALUE;
    private boolean closed;
    private boolean visible = true;
    private boolean hostOpen = true;

    public GraphDraftSession(Host<G> host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    public boolean replace(long expectedRevision, long nextRevision, G next) {
        // Stale expectations and revisions that don't increase are refused, e.g. at revision 3,
        // replace(3, 3, g) returns false; null is only rejected once these checks pass.
        if (closed || expectedRevision != revision || nextRevision <= revision) {
            return false;
        }
        Objects.requireNonNull(next, "graph");
        // While hidden the graph is stored without touching the host; visible(true) later
        // reconciles it from null.
        if (visible) {
            host.reconcile(graph, next);
            hostOpen = true;
        }
        graph = next;
        revision = nextRevision;
        return true;
    }

    public void tick(long tick) {
        if (closed || !visible || graph == null || lastTick == tick) {
            return;
        }
        lastTick = tick;
        host.tick(graph);
    }

    public long revision() {
        return revision;
    }

    public G graph() {
        return graph;
    }

    public boolean visible() {
        return visible;
    }

    public void visible(boolean val) {
        if (closed || visible == val) {
            return;
        }
        visible = val;
        // Reset so the first tick after a visibility change is forwarded even if its number
        // repeats.
        lastTick = Long.MIN_VALUE;
        if (!val) {
            if (hostOpen) {
                host.close();
            }
            hostOpen = false;
        } else if (graph != null) {
            host.reconcile(null, graph);
            hostOpen = true;
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        graph = null;
        // hostOpen keeps close from closing a host that hiding already closed.
        if (hostOpen) {
            host.close();
        }
        hostOpen = false;
    }
}
