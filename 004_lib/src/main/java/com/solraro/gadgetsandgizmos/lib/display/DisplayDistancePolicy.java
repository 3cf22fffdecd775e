/*
 * Chooses LIVE within liveRange, STATIC up to renderRange, and HIDDEN beyond that or when
 * disabled. The constructor rejects ranges that are not finite, are negative, or have renderRange
 * below liveRange.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/// Selects how a display is shown based on the viewer's distance.
public record DisplayDistancePolicy(double liveRange, double renderRange) {
  /// Describes how one audience may use a layout at a given distance.
  public enum Mode {
    LIVE,
    STATIC,
    HIDDEN
  }

  public DisplayDistancePolicy {
    if (!Double.isFinite(liveRange) || !Double.isFinite(renderRange) ||
        liveRange < 0 || renderRange < liveRange) {
      throw new IllegalArgumentException("Display ranges must be finite, nonnegative and ordered");
    }
  }

  /**
   * Distances are compared squared; with liveRange 8, LIVE holds up to distanceSquared 64.
   */
  public Mode mode(double distanceSquared, boolean enabled) {
    if (!enabled || !Double.isFinite(distanceSquared) || distanceSquared < 0 ||
        distanceSquared > renderRange * renderRange) return Mode.HIDDEN;
    return distanceSquared <= liveRange * liveRange ? Mode.LIVE : Mode.STATIC;
  }
}
