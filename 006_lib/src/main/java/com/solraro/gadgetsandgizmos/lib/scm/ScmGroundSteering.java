/*
 * Turns a heading error into a rate-limited steering command and keeps the last command and any
 * committed turn direction between calls. update forms a target with
 * ScmControlAxes.routeSteeringDemand and slews toward it, and reset clears both stored values.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

public final class ScmGroundSteering {
    private double turn;
    private double steering;

    public double update(final double headingError, final double curvature, final double forwardSpeed, final double yawRate, final double feedforward, final double deltaSeconds) {
        double error = Double.isFinite(headingError) ? headingError : 0.0;
        final double magnitude = Math.abs(error);
        // Commit to one turn direction for large heading errors until the error drops well below it
        if (this.turn == 0.0 && magnitude >= Math.toRadians(120.0)) {
            // Prefers the side the steering already leans toward when it is above 0.05, and
            // otherwise uses the sign of the error.
            this.turn = StrictMath.abs(this.steering) > 0.05 ? StrictMath.signum(this.steering) : error < 0.0 ? -1.0 : 1.0;
        }
        // Releases the commitment below 60 degrees, so between 60 and 120 degrees the previous
        // choice holds.
        if (magnitude < Math.toRadians(60.0)) {
            this.turn = 0.0;
        }
        if (this.turn != 0.0) {
            error = StrictMath.copySign(magnitude, this.turn);
        }

        final double target = ScmControlAxes.routeSteeringDemand(error, curvature, forwardSpeed, yawRate, feedforward);
        // Negative or non-finite time gives a zero step limit.
        final double seconds = Double.isFinite(deltaSeconds) ? Math.max(0.0, deltaSeconds) : 0.0;
        final double maxRate = 1.6;
        // The limit is 1.6 per second, so a half-second update can move the steering by at most
        // 0.8.
        this.steering = ScmControlAxes.slewSteering(this.steering, target, maxRate * seconds);
        return this.steering;
    }

    public void reset() {
        this.turn = 0.0;
        this.steering = 0.0;
    }
}
