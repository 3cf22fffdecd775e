/*
 * Collects the view references requested while a draw callback runs, then forwards them to
 * ViewSceneRenderer to keep them visible or retained. record installs itself as the static active
 * collector and restores the previous one afterward, so nested recordings each keep their own set.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ViewSceneRequests {
    private static ViewSceneRequests active;
    private final Set<ViewReference> sources = new LinkedHashSet<>();

    public void record(Runnable draw) {
        var previous = active;
        sources.clear();
        active = this;
        try { draw.run(); }
        finally { active = previous; }
    }

    public void refresh() { sources.forEach(ViewSceneRenderer::keepVisible); }

    public void retain() { sources.forEach(ViewSceneRenderer::keepRetained); }

    static void requested(ViewReference ref) {
        if (active != null) active.sources.add(ref);
    }
}
