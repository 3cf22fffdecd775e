/*
 * Computes where a remote-view control panel's widgets go: a circular stick (center and radius),
 * three mode buttons, a zoom strip, a set of icon buttons, an overlay flag and an overlay toggle.
 * Three factories derive a layout from an available rectangle: compact lines the controls up along
 * the bottom, overlay stacks seven square icons on the left above the stick, and chin puts seven
 * buttons in a row beside the stick with the modes below them. Shorter constructors chain down to
 * the full canonical form and fill each omitted rectangle with a zero-size Bounds. Bounds does
 * half-open hit testing and integer centers.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import java.util.List;
import java.util.stream.IntStream;

public record ViewControlLayout(
        int stickX,
        int stickY,
        int radius,
        List<Bounds> modes,
        Bounds zoom,
        Bounds flashlight,
        Bounds tracking,
        Bounds targetLock,
        Bounds takeControl,
        Bounds frame,
        Bounds grid,
        Bounds interact,
        boolean overlay,
        Bounds overlayToggle) {

    /** Without an overlay visibility toggle (layouts drawn over nothing else). */
    public ViewControlLayout(
            final int stickX,
            final int stickY,
            final int radius,
            final List<Bounds> modes,
            final Bounds zoom,
            final Bounds flashlight,
            final Bounds tracking,
            final Bounds targetLock,
            final Bounds takeControl,
            final Bounds frame,
            final Bounds grid,
            final Bounds interact,
            final boolean overlay) {
        // The overlay toggle gets a zero-size rectangle, and contains can never match it because
        // its half-open range is empty.
        this(stickX, stickY, radius, modes, zoom, flashlight, tracking, targetLock, takeControl, frame, grid, interact, overlay,
                new Bounds(0, 0, 0, 0));
    }

    public ViewControlLayout(
            final int stickX,
            final int stickY,
            final int radius,
            final List<Bounds> modes,
            final Bounds zoom,
            final Bounds flashlight,
            final Bounds tracking,
            final Bounds targetLock,
            final Bounds takeControl,
            final boolean overlay) {
        // frame, grid and interact default to zero-size rectangles, so they take no clicks.
        this(stickX, stickY, radius, modes, zoom, flashlight, tracking, targetLock, takeControl,
                new Bounds(0, 0, 0, 0), new Bounds(0, 0, 0, 0), new Bounds(0, 0, 0, 0), overlay);
    }

    public ViewControlLayout(
            final int stickX,
            final int stickY,
            final int radius,
            final List<Bounds> modes,
            final Bounds zoom,
            final Bounds flashlight,
            final Bounds tracking,
            final Bounds targetLock,
            final boolean overlay) {
        // takeControl defaults to empty before delegating to the ten-argument form, so each
        // shorter constructor adds one more empty rectangle.
        this(stickX, stickY, radius, modes, zoom, flashlight, tracking, targetLock,
                new Bounds(0, 0, 0, 0), overlay);
    }

    public ViewControlLayout(
            final int stickX,
            final int stickY,
            final int radius,
            final List<Bounds> modes,
            final Bounds zoom,
            final Bounds flashlight,
            final Bounds tracking,
            final boolean overlay) {
        this(stickX, stickY, radius, modes, zoom, flashlight, tracking, new Bounds(0, 0, 0, 0), overlay);
    }

    public ViewControlLayout(
            final int stickX,
            final int stickY,
            final int radius,
            final List<Bounds> modes,
            final Bounds zoom,
            final Bounds flashlight,
            final boolean overlay) {
        this(stickX, stickY, radius, modes, zoom, flashlight, new Bounds(0, 0, 0, 0), overlay);
    }

    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not move
     * the buttons; a null list or a null element throws NullPointerException.
     */
    public ViewControlLayout {
        modes = List.copyOf(modes);
    }

    /**
     * Controls use a band at most 284 wide, centered and kept 4 inside each edge. For x=0 and
     * width=400: centerX=200, left=max(4,58)=58, right=min(396,342)=342,
     * modeWidth=(342-58-8)/3=92, so the modes sit at 62, 154 and 246, each 90 wide and 17 tall, 68
     * above the bottom.
     */
    public static ViewControlLayout compact(final int x, final int y, final int width, final int height) {
        final int centerX = x + width / 2;
        final int left = Math.max(x + 4, centerX - 142);
        final int right = Math.min(x + width - 4, centerX + 142);
        final int bottom = y + height - 4;
        final int modeWidth = Math.max(1, (right - left - 8) / 3);
        final List<Bounds> modes = IntStream.range(0, 3)
                .mapToObj(idx -> new Bounds(left + 4 + idx * modeWidth, bottom - 68, modeWidth - 2, 17))
                .toList();
        // The stick is 25 above the bottom at the center with radius 18. In the width-400 example
        // the zoom strip spans 200-28-58-7=107 from left+7, the flashlight spans 342-61-200-28=53
        // right of center, and tracking and target lock are 22-square buttons at right-55 and
        // right-29. This form leaves takeControl, frame, grid and interact empty, with overlay
        // false.
        return new ViewControlLayout(
                centerX,
                bottom - 25,
                18,
                modes,
                new Bounds(left + 7, bottom - 25, centerX - 28 - left - 7, 13),
                new Bounds(centerX + 28, bottom - 34, Math.max(1, right - 61 - centerX - 28), 22),
                new Bounds(right - 55, bottom - 34, 22, 22),
                new Bounds(right - 29, bottom - 34, 22, 22),
                false);
    }

    public static ViewControlLayout overlay(
            final int x,
            final int y,
            final int width,
            final int height) {
        // Sizes scale with the smaller side. For an 800x600 area: block=600, radius=max(9,39)=39,
        // stickX=x+88, stickY=y+543, modeWidth=104, gap=32, modeLeft=x+212, modeHeight=18,
        // modeTop=y+572.
        final int block = Math.min(width, height);
        final int radius = Math.max(9, (int) Math.round(block * 0.065));
        final int stickX = x + Math.max(radius + 6, (int) Math.round(width * 0.11));
        final int stickY = y + height - radius - Math.max(5, (int) Math.round(height * 0.03));
        final int modeWidth = Math.max(44, (int) Math.round(width * 0.13));
        final int gap = Math.max(4, (int) Math.round(width * 0.04));
        final int modeLeft = x + (width - modeWidth * 3 - gap * 2) / 2;
        final int modeHeight = Math.max(13, (int) Math.round(block * 0.03));
        final int modeTop = y + height - modeHeight - Math.max(5, (int) Math.round(height * 0.016));
        final List<Bounds> modes = IntStream.range(0, 3)
                .mapToObj(idx -> new Bounds(modeLeft + idx * (modeWidth + gap), modeTop, modeWidth, modeHeight))
                .toList();
        final int gapY = Math.max(2, (int) Math.round(block * 0.012));
        final int iconTop = y + Math.max(10, (int) Math.round(height * 0.025));
        // Seven icons stacked above the stick must fit in the remaining height.
        final int maxFlash = (stickY - radius - iconTop - 8 - gapY * 6) / 7;
        // With gapY=7 and iconTop=y+15 in the 800x600 example, maxFlash=(543-39-15-8-42)/7=62 and
        // the preferred size max(16,30)=30 fits, so icons are 30 square. The floor of 8 applies
        // even when maxFlash is smaller.
        final int flashlightSize = Math.max(8, Math.min(Math.max(16, (int) Math.round(block * 0.05)), maxFlash));
        final int zoomWidth = Math.max(6, (int) Math.round(width * 0.018));
        final int iconLeft = x + Math.max(10, (int) Math.round(width * 0.018));
        final int iconStep = flashlightSize + gapY;
        // The zoom strip is centered at 95% of the width and starts at 78% of the height, at least
        // 24 tall; in the 800x600 example it is 14 wide and 120 tall. The seven icons, flashlight
        // first and interact last, step down by iconStep (37 in that example).
        return new ViewControlLayout(
                stickX,
                stickY,
                radius,
                modes,
                new Bounds(x + (int) Math.round(width * 0.95) - zoomWidth / 2,
                        y + (int) Math.round(height * 0.78), zoomWidth, Math.max(24, (int) Math.round(height * 0.2))),
                new Bounds(iconLeft, iconTop, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep * 2, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep * 3, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep * 4, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep * 5, flashlightSize, flashlightSize),
                new Bounds(iconLeft, iconTop + iconStep * 6, flashlightSize, flashlightSize),
                true,
                // The toggle that hides and shows the overlay mirrors the flashlight icon into the
                // top-right corner.
                new Bounds(x + width - (iconLeft - x) - flashlightSize, iconTop, flashlightSize, flashlightSize));
    }

    public static ViewControlLayout chin(
            final int x,
            final int y,
            final int width,
            final int height) {
        // The radius follows the height but stays within 10 to 18. For a 300x44 area at the
        // origin: radius=16, controlsX=48, controlsAreaWidth=246.
        final int radius = Math.max(10, Math.min(18, (height - 12) / 2));
        final int controlsX = x + radius * 2 + 16;
        final int gap = 3;
        final int controlsAreaWidth = Math.max(7, x + width - controlsX - 6);
        // Seven buttons with six gaps of 3 must fit in the controls area, capped at 18 and floored
        // at 8; 246 wide gives min(18,32)=18 and step 21.
        final int buttonSize = Math.max(8,
                Math.min(18, (controlsAreaWidth - gap * 6) / 7));
        final int step = buttonSize + gap;
        final int row1Top = y + 5;
        final int row2Top = row1Top + buttonSize + 5;
        final int zoomTop = y + height - 7;
        // In the 300x44 example row2Top=28 and zoomTop=37, so the modes are only min(16,9)=9 tall
        // and 80 wide, sitting in the space left above the 7-high zoom strip at the bottom.
        final int modeHeight = Math.min(16, zoomTop - row2Top);
        final int modeWidth = Math.max(12, (controlsAreaWidth - gap * 2) / 3);
        final List<Bounds> modes = IntStream.range(0, 3)
                .mapToObj(idx -> new Bounds(controlsX + idx * (modeWidth + gap), row2Top, modeWidth, modeHeight))
                .toList();
        // The stick is centered vertically, radius+7 from the left edge, which leaves room before
        // controlsX = x + 2*radius + 16.
        return new ViewControlLayout(
                x + radius + 7,
                y + height / 2,
                radius,
                modes,
                new Bounds(controlsX, zoomTop, controlsAreaWidth, 7),
                new Bounds(controlsX, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step * 2, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step * 3, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step * 4, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step * 5, row1Top, buttonSize, buttonSize),
                new Bounds(controlsX + step * 6, row1Top, buttonSize, buttonSize),
                true);
    }

    /**
     * contains includes the left and top edges and excludes the right and bottom, so adjacent
     * rectangles never both claim a point on a shared edge, and a zero-size rectangle contains
     * nothing.
     */
    public record Bounds(int x, int y, int width, int height) {
        public boolean contains(final double pointX, final double pointY) {
            return pointX >= this.x
                    && pointX < this.x + width
                    && pointY >= this.y
                    && pointY < this.y + height;
        }

        /**
         * Integer division truncates toward zero: x=10 and width=5 give 12.
         */
        public int centerX() {
            return this.x + width / 2;
        }

        public int centerY() {
            return this.y + height / 2;
        }
    }
}
