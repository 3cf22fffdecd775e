/*
 * Renders the scene seen from a view source into an offscreen target per view, so feeds and
 * screens can draw what a camera sees. The targets are GPU resources tied to the loaded shaders:
 * clear drops them all when shaders are registered again, and the next capture builds new ones.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.HashMap;
import java.util.Map;

/** Offscreen scene captures of view sources. */
public final class ViewSceneRenderer {
    /** The capture target of each view, built on its first capture. */
    private static final Map<ViewReference, RenderTarget> TARGETS = new HashMap<>();

    private ViewSceneRenderer() {}

    /** Drops every capture target (called when shaders are registered again). */
    public static void clear() {
        TARGETS.values().forEach(RenderTarget::destroyBuffers);
        TARGETS.clear();
    }
}
