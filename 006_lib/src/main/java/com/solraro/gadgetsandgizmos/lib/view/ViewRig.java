package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.util.Mth;

/**
 * The aim of a camera rig: pan (yaw, degrees, wrapped into -180..180), tilt (degrees measured from
 * straight up, so a level gaze is -90; kept within -180..0) and field of view (5..120). turn and
 * zoom apply input deltas to a rig restored from a State; state reads the result back.
 */
public final class ViewRig {
    public static final double MIN_FOV = 5.0;
    public static final double MAX_FOV = 120.0;

    /** How a source's rig is driven: held still, steered by its controller, or sweeping on its own. */
    public enum Mode { LOCKED, MANUAL, SWEEP }

    /** The frame pan and tilt are measured in: the mount's own (LOCAL) or the world's. */
    public enum Orientation { LOCAL, WORLD }

    /** Pan and tilt angles in degrees. */
    public record Angles(double pan, double tilt) {}

    /** A rig's aim; non-finite values fall back to the neutral aim, others are normalized. */
    public record State(double pan, double tilt, double fov) {
        public static final State NEUTRAL = new State(0.0, -90.0, 70.0);

        public State {
            pan = Double.isFinite(pan) ? Mth.wrapDegrees(pan) : 0.0;
            tilt = Double.isFinite(tilt) ? Math.clamp(tilt, -180.0, 0.0) : -90.0;
            fov = Double.isFinite(fov) ? Math.clamp(fov, MIN_FOV, MAX_FOV) : 70.0;
        }
    }

    private State state = State.NEUTRAL;

    public void restore(State state) {
        this.state = state == null ? State.NEUTRAL : state;
    }

    /** Adds the pan and tilt deltas (degrees); non-finite deltas are ignored. */
    public void turn(double pan, double tilt) {
        state = new State(state.pan() + (Double.isFinite(pan) ? pan : 0.0),
                state.tilt() + (Double.isFinite(tilt) ? tilt : 0.0), state.fov());
    }

    /** A positive zoom narrows the field of view by that many degrees, a negative one widens it. */
    public void zoom(double zoom) {
        state = new State(state.pan(), state.tilt(), state.fov() - (Double.isFinite(zoom) ? zoom : 0.0));
    }

    public State state() {
        return state;
    }
}
