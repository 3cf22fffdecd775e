/*
 * Keeps shader-pack queries steady across view captures. Captures render through the plain
 * pipeline, so a shader mod may report its pack as off while one runs; every caller asking during
 * a capture gets the answer last seen outside captures instead, so nothing tears down or rebuilds
 * pack state because of a capture.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

/** The player's shader-pack state as seen through view captures. */
public final class ViewShaderCompat {
    private static boolean playerPackInUse;

    private ViewShaderCompat() {}

    /** Given the shader mod's own answer, the answer callers should see. */
    public static boolean shaderPackInUse(boolean answer) {
        if (!ViewSceneRenderer.isCapturing()) {
            playerPackInUse = answer;
            return answer;
        }
        return playerPackInUse;
    }
}
