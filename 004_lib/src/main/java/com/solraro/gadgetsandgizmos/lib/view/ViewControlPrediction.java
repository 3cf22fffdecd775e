/*
 * Predicts a view rig's aim before the server confirms it. Each input is recorded as a numbered
 * sample, preview replays every unconfirmed sample over the last confirmed state, and acknowledge
 * adopts a confirmed state and drops the samples it covers.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.ArrayDeque;

public final class ViewControlPrediction {
    private final ArrayDeque<Sample> pending = new ArrayDeque<>();
    private ViewRig.State confirmed;
    private long sequence;
    private long acknowledged = -1;

    public ViewControlPrediction(final ViewRig.State initial) {
        confirmed = initial;
    }

    public ViewRig.State preview(
            final double pan,
            final double tilt,
            final double zoom) {
        return preview(pan, tilt, zoom, ViewControlPrediction::applyInput);
    }

    public ViewRig.State preview(
            final double pan,
            final double tilt,
            final double zoom,
            final InputTransform transform) {
        // Pending samples are replayed in order, then the caller's current input is applied last,
        // and pending itself is left unchanged.
        ViewRig.State aim = confirmed;
        for (final Sample sample : pending) {
            aim = transform.apply(aim, sample.pan(), sample.tilt(), sample.zoom());
        }
        return transform.apply(aim, pan, tilt, zoom);
    }

    public Sample sample(
            final double pan,
            final double tilt,
            final double zoom) {
        // Sequence numbers start at 1 and rise by one per sample.
        final Sample sample = new Sample(++sequence, pan, tilt, zoom);
        pending.addLast(sample);
        return sample;
    }

    public void acknowledge(
            final long sequence,
            final ViewRig.State aim) {
        // Stale or unknown acknowledgements are ignored. Example: with samples 1 to 5 issued and 3
        // acknowledged, an ack of 2 or 6 is dropped, while an ack of 4 adopts its state and leaves
        // only sample 5 pending.
        if (sequence <= acknowledged || sequence > this.sequence) return;
        acknowledged = sequence;
        confirmed = aim;
        while (!pending.isEmpty() && pending.peekFirst().sequence() <= sequence) {
            pending.removeFirst();
        }
    }

    public static ViewRig.State applyInput(
            final ViewRig.State aim,
            final double pan,
            final double tilt,
            final double zoom) {
        // A fresh rig per call means no state leaks between calls; the result depends only on aim
        // and the three inputs.
        final ViewRig rig = new ViewRig();
        rig.restore(aim);
        rig.turn(pan, tilt);
        rig.zoom(zoom);
        return rig.state();
    }

    public record Sample(
            long sequence,
            double pan,
            double tilt,
            double zoom) {}

    @FunctionalInterface
    public interface InputTransform {
        ViewRig.State apply(
                ViewRig.State aim,
                double pan,
                double tilt,
                double zoom);
    }
}
