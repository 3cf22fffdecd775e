/*
 * Draws a camera-viewfinder overlay into a rectangle using only the canvas's fill and drawString
 * calls. The two shorter overloads pass zero for the missing insets to the full overload. The full
 * overload insets a frame by a margin and can draw rule-of-thirds lines. Only while recording does
 * it add corner brackets and a centre crosshair. On frames of at least 128x72 it also draws a
 * blinking dot, a translated live label, a FOV readout and an elapsed-time clock. Each stage
 * returns early when the area is too small, which skips every later element.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class ViewfinderOverlay {
  private ViewfinderOverlay() {}

  public static void render(
      ViewControlPanel.Canvas canvas,
      Font font,
      int x,
      int y,
      int width,
      int height,
      boolean recording,
      boolean ruleOfThirds,
      double fovDegrees,
      long elapsedMillis) {
    render(canvas, font, x, y, width, height, recording, ruleOfThirds, fovDegrees, elapsedMillis, 0);
  }

  public static void render(
      ViewControlPanel.Canvas canvas,
      Font font,
      int x,
      int y,
      int width,
      int height,
      boolean recording,
      boolean ruleOfThirds,
      double fovDegrees,
      long elapsedMillis,
      int bottomInset) {
    render(
        canvas,
        font,
        x,
        y,
        width,
        height,
        recording,
        ruleOfThirds,
        fovDegrees,
        elapsedMillis,
        bottomInset,
        0,
        0);
  }

  public static void render(
      ViewControlPanel.Canvas canvas,
      Font font,
      int x,
      int y,
      int width,
      int height,
      boolean recording,
      boolean ruleOfThirds,
      double fovDegrees,
      long elapsedMillis,
      int bottomInset,
      int statusLeftInset,
      int statusBottomInset) {
    if (width < 16 || height < 16) return;
    // The margin is 1/32 of the shorter side but at least 3, so a 320x180 area gets 180/32 = 5.
    int margin = Math.max(3, Math.min(width, height) / 32);
    int left = x + margin;
    int top = y + margin;
    int right = x + width - margin;
    // The bottom inset lifts only the bottom edge, and negative insets count as zero.
    int bottom = y + height - margin - Math.max(0, bottomInset);
    // Stops here when the inset frame is less than 8 pixels tall, drawing nothing.
    if (bottom - top < 8) return;

    if (ruleOfThirds) {
      for (int index = 1; index < 3; index++) {
        // Integer division puts the lines at one and two thirds, so left 5 and right 315 give
        // gridX 108 and 211.
        int gridX = left + ((right - left) * index / 3);
        int gridY = top + ((bottom - top) * index / 3);
        canvas.fill(gridX, top, gridX + 1, bottom, 0x68DCE8E3);
        canvas.fill(left, gridY, right, gridY + 1, 0x68DCE8E3);
      }
    }

    if (!recording) return;

    // Bracket arms are 1/12 of the shorter side but at least 4, so a height of 180 gives 15.
    int arm = Math.max(4, Math.min(width, height) / 12);
    int line = 0xDFE7EFDF;
    for (int cornerX : new int[] {left, right}) {
      for (int cornerY : new int[] {top, bottom}) {
        // Right and bottom corners start one arm length back, so each bracket grows inward and
        // stays inside the frame.
        int startX = cornerX == left ? cornerX : cornerX - arm;
        int startY = cornerY == top ? cornerY : cornerY - arm;
        canvas.fill(startX, cornerY, startX + arm, cornerY + 1, line);
        canvas.fill(cornerX, startY, cornerX + 1, startY + arm, line);
      }
    }

    // The crosshair is centred on the whole rectangle rather than the inset frame, and its four
    // strokes leave a small gap around the centre pixel.
    int cx = x + width / 2;
    int cy = y + height / 2;
    canvas.fill(cx - 6, cy, cx - 2, cy + 1, line);
    canvas.fill(cx + 3, cy, cx + 7, cy + 1, line);
    canvas.fill(cx, cy - 6, cx + 1, cy - 2, line);
    canvas.fill(cx, cy + 3, cx + 1, cy + 7, line);

    if (width < 128 || height < 72) return;
    int statusLeft = left + Math.max(0, statusLeftInset);
    // The dot toggles every 600 ms: it is shown from 0 to 599, hidden from 600 to 1199, and so on.
    boolean dotVisible = (elapsedMillis / 600L) % 2L == 0L;
    if (dotVisible) {
      canvas.fill(statusLeft + 7, top + 9, statusLeft + 11, top + 13, 0xFFE06B64);
    }
    canvas.drawString(
        font,
        Component.translatable("gadgetsngizmos.camera.live").getString(),
        statusLeft + 15,
        top + 7,
        line,
        true);
    // Locale.ROOT keeps the number format the same in every locale, and %.0f rounds, so 70.6
    // prints as "FOV 71".
    String fov = String.format(Locale.ROOT, "FOV %.0f", fovDegrees);
    canvas.drawString(font, fov, right - font.width(fov) - 7, top + 7, line, true);

    // A negative elapsed time clamps to zero, and 3725000 ms gives 3725 s, shown as 01:02:05;
    // hours do not wrap past 99.
    long seconds = Math.max(0L, elapsedMillis / 1000L);
    String time = String.format(
        Locale.ROOT, "%02d:%02d:%02d", seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
    canvas.drawString(
        font,
        time,
        statusLeft + 7,
        bottom - font.lineHeight - 7 - Math.max(0, statusBottomInset),
        line,
        true);
  }
}
