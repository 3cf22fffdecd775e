/*
 * Collects capture requests per frame. The first request of a new frame resets to a floor of 16x16
 * at rate 1, and each request raises width, height and rate to the largest value seen.
 */
package com.solraro.gadgetsandgizmos.lib.view;

/** Accumulates the largest size and rate requested for one frame. */
public final class ViewCaptureDemand {
    private long frame = Long.MIN_VALUE;
    private int width = 16, height = 16, rate = 1;

    public void request(long frame, int width, int height, int resolution, int rate) {
        ViewFeedResolution.Size size = ViewFeedResolution.fit(width, height, resolution);
        if (this.frame != frame) {
            this.frame = frame;
            this.width = 16;
            this.height = 16;
            this.rate = 1;
        }
        this.width = Math.max(this.width, size.width());
        this.height = Math.max(this.height, size.height());
        // The rate is clamped to 1..60 first, so a request for 120 counts as 60.
        this.rate = Math.max(this.rate, Math.clamp(rate, 1, 60));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int rate() {
        return rate;
    }
}
