/*
 * Remembers the last frame a display was requested and whether any request in that frame asked for
 * a live update. live() answers true for that frame and the one after it.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/// Tracks whether a live update was requested for the current or the previous frame.
public final class DisplayFrameDemand {
  private long requested = Long.MIN_VALUE;
  private boolean live;

  /**
   * Requests within one frame are ORed together; the first request in a new frame resets the flag.
   */
  public void request(long frame, boolean update) {
    if (requested != frame) {
      requested = frame;
      live = false;
    }
    live |= update;
  }

  public boolean live(long frame) {
    return requested != Long.MIN_VALUE && frame >= requested &&
        frame - requested <= 1 && live;
  }
}
