/*
 * Predicts rig aim ahead of confirmation. sample() queues each input under an increasing sequence
 * number, and acknowledge() adopts the confirmed state for a sequence and drops queued samples up
 * to it. preview() rebuilds a fresh ViewRig from the confirmed state, replays the remaining
 * samples in order, then applies the current input.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.ArrayDeque;

/**
 * Predicts controller motion by replaying unacknowledged samples, in order,
 * on top of the last confirmed rig state.
 */
public final class ViewControlPrediction {

    private final ArrayDeque<Sample> pending = new ArrayDeque<>();
    private ViewRig.State confirmed;
    private long sequence;
    private long acknowledged = -1;

    public ViewControlPrediction(ViewRig.State initial) {
        confirmed = initial;
    }

    public ViewRig.State preview(double pan, double tilt, double zoom) {
        // Each preview starts from a new rig, so repeated calls do not accumulate motion.
        ViewRig rig = new ViewRig();
        rig.restore(confirmed);
        for (Sample sample : pending) {
            apply(rig, sample.pan(), sample.tilt(), sample.zoom());
        }
        apply(rig, pan, tilt, zoom);
        return rig.state();
    }

    public Sample sample(double pan, double tilt, double zoom) {
        Sample sample = new Sample(++sequence, pan, tilt, zoom);
        pending.addLast(sample);
        return sample;
    }

    public void acknowledge(long acknowledgedSequence, ViewRig.State aim) {
        // Stale, repeated or never-issued sequences are ignored. Example: with sequence 5 and
        // acknowledged 3, acknowledge(2) and acknowledge(6) do nothing, while acknowledge(4) drops
        // sample 4 and leaves sample 5 pending.
        if (acknowledgedSequence <= acknowledged || acknowledgedSequence > sequence) return;
        acknowledged = acknowledgedSequence;
        confirmed = aim;
        while (!pending.isEmpty() && pending.peekFirst().sequence() <= acknowledgedSequence) {
            pending.removeFirst();
        }
    }

    private static void apply(ViewRig rig, double pan, double tilt, double zoom) {
        rig.turn(pan, tilt);
        rig.zoom(zoom);
    }

    public record Sample(long sequence, double pan, double tilt, double zoom) {}
}
