package com.solraro.gadgetsandgizmos.lib.scm;

/**
 * A ship's top speed in blocks per second; 0 means no limit. Negative, NaN and infinite limits
 * normalize to 0.
 */
public record ScmSpeedLimit(double blocksPerSecond) {
    public ScmSpeedLimit {
        blocksPerSecond = Double.isFinite(blocksPerSecond) && blocksPerSecond > 0.0 ? blocksPerSecond : 0.0;
    }

    public boolean limited() {
        return blocksPerSecond > 0.0;
    }

    /** The speed held to the limit (unchanged without one). */
    public double cap(double speed) {
        return limited() ? Math.min(speed, blocksPerSecond) : speed;
    }

    /**
     * The throttle (clamped to 0..1, NaN as 0) as a share of the limit, or of the fallback top
     * speed when there is no limit.
     */
    public double percentage(double throttle, double fallback) {
        double fraction = Double.isFinite(throttle) ? Math.clamp(throttle, 0.0, 1.0) : 0.0;
        return fraction * (limited() ? blocksPerSecond : fallback);
    }
}
