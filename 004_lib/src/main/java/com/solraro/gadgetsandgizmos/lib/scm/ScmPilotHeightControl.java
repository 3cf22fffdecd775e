/*
 * Turns a height error in world-up blocks into a climb direction with a deadband, plus a vertical
 * velocity command from gain and damping, clamped to the ascent and descent limits. velocity
 * reuses direction, so inside the deadband only damping acts.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

/**
 * Maps a vertical position error to a climb direction and a damped vertical
 * velocity command.
 */
public final class ScmPilotHeightControl {
    private ScmPilotHeightControl() {
    }

    /** @return -1 descend, 0 stable, +1 ascend in ordinary world coordinates. */
    public static int direction(double worldUpErrorBlocks, double commandDeadband) {
        if (!Double.isFinite(worldUpErrorBlocks)) return 0;
        // The band is never below 0.025. A deadband of 0.01 or NaN becomes 0.025, and an error
        // exactly on the band counts as stable.
        double band = Double.isFinite(commandDeadband) ? Math.max(0.025, commandDeadband) : 0.025;
        return worldUpErrorBlocks > band ? 1 : worldUpErrorBlocks < -band ? -1 : 0;
    }

    public static double velocity(
            double worldUpErrorBlocks,
            double worldUpSpeedBlocksPerSecond,
            double commandDeadband,
            double maximumAscentSpeed,
            double maximumDescentSpeed
    ) {
        if (!Double.isFinite(worldUpErrorBlocks)
                || !Double.isFinite(maximumAscentSpeed)
                || !Double.isFinite(maximumDescentSpeed)) {
            return 0.0;
        }
        double speed = Double.isFinite(worldUpSpeedBlocksPerSecond)
                ? worldUpSpeedBlocksPerSecond
                : 0.0;
        // A gain of 2 applies outside the deadband. Damping of −0.5 × speed always applies. For
        // example, error 3 and speed 1 give 5.5, which an ascent limit of 4 clamps to 4. An error
        // of 0.02 at speed 1 gives −0.5.
        double responsiveness = direction(worldUpErrorBlocks, commandDeadband) == 0
                ? 0.0
                : worldUpErrorBlocks * 2.0;
        double velocity = responsiveness - speed * 0.5;
        // Negative limits count as 0, which blocks that direction.
        return Math.clamp(
                velocity,
                -Math.max(0.0, maximumDescentSpeed),
                Math.max(0.0, maximumAscentSpeed)
        );
    }
}
