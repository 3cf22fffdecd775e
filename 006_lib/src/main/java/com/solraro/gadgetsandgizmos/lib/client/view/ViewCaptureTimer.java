/*
 * Times a capture pass with one reused GPU query object. begin starts the query, and end stops it
 * and records when the pass finished and its CPU cost. A later poll, once the result is available,
 * reports the larger of the CPU and GPU time to the budget. Only one measurement is outstanding at
 * a time.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureBudget;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

final class ViewCaptureTimer {
    private static final int TIME_ELAPSED = 35007;
    private static final int RESULT_AVAILABLE = 34919;
    private static final int RESULT = 34918;
    private static final int ACTIVE = 34917;

    private int query;
    private boolean measuring;
    private boolean pending;
    private long completedAt;
    private long cpuCost;

    void poll(ViewCaptureBudget budget) {
        if (pending && GL15.glGetQueryObjecti(query, RESULT_AVAILABLE) != 0) {
            long duration = GL33.glGetQueryObjecti64(query, RESULT);
            budget.completed(completedAt, Math.max(cpuCost, duration));
            pending = false;
        }
    }

    void begin() {
        // Measurement is skipped while an earlier result is still pending, when OpenGL 3.3 is
        // unavailable, or when a query of this kind is already active.
        if (pending || !GL.getCapabilities().OpenGL33 || GL15.glGetQueryi(TIME_ELAPSED, ACTIVE) != 0) {
            return;
        }

        if (query == 0) {
            query = GL15.glGenQueries();
        }
        GL15.glBeginQuery(TIME_ELAPSED, query);
        measuring = true;
    }

    void end(long now, long cpuCost) {
        if (!measuring) {
            return;
        }

        GL15.glEndQuery(TIME_ELAPSED);
        completedAt = now;
        this.cpuCost = cpuCost;
        measuring = false;
        pending = true;
    }

    void close() {
        // An open query is ended before deletion, and the state is reset so the next begin
        // generates a fresh query.
        if (measuring) {
            GL15.glEndQuery(TIME_ELAPSED);
        }
        if (query != 0) {
            GL15.glDeleteQueries(query);
        }
        query = 0;
        measuring = false;
        pending = false;
    }
}
