/*
 * Pinned port inspector bubbles: their display mode and the position and size a user gave them.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

public final class GraphPortInspectorPins {
    public enum Mode { SIMPLE, ADVANCED, GUI }

    /** Position in graph space, mode, and a user-resized size (0 means sized automatically). */
    public record State(double x, double y, Mode mode, int width, int height) {
        public State(double x, double y, Mode mode) {
            this(x, y, mode, 0, 0);
        }

        public State translated(double dx, double dy) {
            return new State(x + dx, y + dy, mode, width, height);
        }

        public State resized(int width, int height) {
            return new State(x, y, mode, width, height);
        }

        public State withMode(Mode mode) {
            return new State(x, y, mode, width, height);
        }
    }

    private GraphPortInspectorPins() {
    }
}
