// Stand-in for Simulated Coasters: outline helpers for curves between anchors, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

import com.simibubi.create.content.trains.track.BezierConnection;

public final class AnchorPeerCurveOutlineSupport {
    private AnchorPeerCurveOutlineSupport() {
    }

    /** Whether the curve's outline box is usable (the stand-in has no geometry: any curve with both ends). */
    public static boolean hasSaneOutlineBounds(BezierConnection curve) {
        return curve != null && curve.bePositions != null
                && curve.bePositions.getFirst() != null && curve.bePositions.getSecond() != null;
    }
}
