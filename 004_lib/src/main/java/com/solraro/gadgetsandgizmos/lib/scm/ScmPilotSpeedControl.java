/*
 * Converts a requested speed into a gear index and a once-per-tick on/off pulse. The fractional
 * effort builds up in phase, and phase, lastTick and held persist between drive calls, so each
 * drive needs its own instance.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

/**
 * Deterministic gear governor. Picks the lowest gear that reaches the requested
 * speed and pulses drive output once per tick so the average duty tracks it.
 */
public final class ScmPilotSpeedControl {
    private double phase;
    private long lastTick = Long.MIN_VALUE;
    private boolean held;

    public static int gear(double requestedSpeed, double[] speeds) {
        if (speeds == null || speeds.length == 0) return 0;
        double requested = Double.isFinite(requestedSpeed) ? Math.max(0, requestedSpeed) : 0;
        for (int idx = 0; idx < speeds.length; idx++) {
            // Non-finite entries are skipped, and if no gear is fast enough the last index is
            // returned.
            if (Double.isFinite(speeds[idx]) && speeds[idx] >= requested) return idx;
        }
        return speeds.length - 1;
    }

    public boolean drive(long tick, double requestedSpeed, double measuredSpeed, double gearSpeed) {
        if (!Double.isFinite(requestedSpeed) || requestedSpeed <= 0 || !Double.isFinite(gearSpeed) || gearSpeed <= 0) {
            phase = 0;
            held = false;
            lastTick = tick;
            return false;
        }
        double actual = Double.isFinite(measuredSpeed) ? measuredSpeed : 0;
        // Effort adds half the speed shortfall. For example, requested 4, measured 2 and gear 8
        // give (4+1)/8 = 0.625.
        double effort = Math.clamp((requestedSpeed + (requestedSpeed - actual) * 0.5) / gearSpeed, 0, 1);
        // Repeated calls within one tick return the cached decision without advancing phase.
        if (tick == lastTick) return held;
        // On the first call, or when the tick moves backwards, phase is primed to 1 so a pulse
        // fires immediately.
        if (tick < lastTick || lastTick == Long.MIN_VALUE) phase = 1;
        lastTick = tick;
        phase += effort;
        held = effort > 0 && phase >= 1;
        if (held) phase -= 1;
        phase = Math.clamp(phase, 0, 1);
        return held;
    }
}
