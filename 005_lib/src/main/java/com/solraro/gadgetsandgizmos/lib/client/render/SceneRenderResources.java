/*
 * Caps resources for secondary scene renders at one worker thread and 4096 initial mesh vertices;
 * primary requests pass through unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

public final class SceneRenderResources {
    private static final int SECONDARY_WORKERS = 1;
    private static final int SECONDARY_INITIAL_VERTICES = 4096;

    private SceneRenderResources() {
    }

    /**
     * For example, 4 requested workers give 1 when secondary, while a request below the cap is
     * kept as is.
     */
    public static int workerThreads(int requested, boolean secondary) {
        return secondary ? Math.min(requested, SECONDARY_WORKERS) : requested;
    }

    public static int initialMeshVertices(int requested, boolean secondary) {
        return secondary ? Math.min(requested, SECONDARY_INITIAL_VERTICES) : requested;
    }
}
