/*
 * Lays out the tablet launcher on a fixed 320x180 design canvas and maps each element into the
 * real screen area through TabletLayout. bounds() turns the screen rectangle into the Bounds that
 * every other method takes, so callers get it once and then ask for app, quick-launch, status-bar
 * and page-button rectangles.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

public final class TabletLauncherLayout {
    public static final int APPS_PER_PAGE = 10;
    public static final int QUICK_LAUNCH_SIZE = 4;
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);

    private TabletLauncherLayout() {}

    public static int pageCount(int appCount) {
        // Rounds up and never returns less than one page: 0 or 10 apps give 1 page, 11 give 2.
        return Math.max(1, (appCount + APPS_PER_PAGE - 1) / APPS_PER_PAGE);
    }

    public static TabletLayout.Bounds bounds(int left, int top, int width, int height) {
        return CANVAS.stretch(left, top, width, height);
    }

    /**
     * The index is taken as the position on the current page: five columns 60 apart and rows 55
     * apart, so index 7 sits at (144, 83) on the canvas and indices 0 to 9 fill two rows.
     */
    public static TabletLayout.Rect app(TabletLayout.Bounds bounds, int index) {
        return CANVAS.project(bounds, new TabletLayout.Rect(
                24 + index % 5 * 60, 28 + index / 5 * 55, 32, 43));
    }

    public static TabletLayout.Rect quickLaunch(TabletLayout.Bounds bounds, int index) {
        // Slots are 54 canvas units apart along one row at y 141, starting at x 67.
        return CANVAS.project(bounds, new TabletLayout.Rect(
                67 + index * 54, 141, 24, 32));
    }

    public static TabletLayout.Rect statusBar(TabletLayout.Bounds bounds) {
        return CANVAS.project(bounds, new TabletLayout.Rect(10, 4, 300, 10));
    }

    public static TabletLayout.Rect pageButton(TabletLayout.Bounds bounds, boolean next) {
        // The previous and next buttons share a row at y 126, with previous at x 122 and next at x
        // 180.
        return CANVAS.project(bounds, new TabletLayout.Rect(
                next ? 180 : 122, 126, 18, 10));
    }
}
