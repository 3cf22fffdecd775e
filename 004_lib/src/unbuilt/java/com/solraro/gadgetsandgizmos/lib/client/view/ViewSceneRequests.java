/*
 * Collects, without duplicates and in first-request order, the camera views requested while a
 * scene walk runs, then marks them visible or retained afterwards; both steps are skipped while a
 * hologram render scope is active.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.render.HologramRenderScope;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.LinkedHashSet;
import java.util.Set;

/** Captures the camera views requested during one scene walk. */
public final class ViewSceneRequests {
    private static ViewSceneRequests active;
    private final Set<ViewReference> sources = new LinkedHashSet<>();

    /** Runs a scene walk with this request scope active, restoring any existing scope. */
    public void record(Runnable draw) {
        ViewSceneRequests prev = active;
        sources.clear();
        active = this;
        try {
            draw.run();
        } finally {
            active = prev;
        }
    }

    /** Refreshes cameras submitted by the most recent record pass. */
    public void refresh() {
        if (!HologramRenderScope.isActive()) sources.forEach(ViewSceneRenderer::keepVisible);
    }

    /** Keeps cameras submitted by the most recent record pass retained. */
    public void retain() {
        if (!HologramRenderScope.isActive()) sources.forEach(ViewSceneRenderer::keepRetained);
    }

    /**
     * Ignored outside a record pass; during nested passes only the innermost scope collects.
     */
    static void requested(ViewReference ref) {
        if (active != null) {
            active.sources.add(ref);
        }
    }
}
