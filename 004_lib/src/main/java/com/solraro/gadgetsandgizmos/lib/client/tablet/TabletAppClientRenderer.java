/*
 * The client half of a tablet app: draws the open tab and handles the input the tablet screen
 * passes on. Every input method returns whether it used the event; the defaults use none. The
 * screen keeps one state object per open app from createScreenState().
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

public interface TabletAppClientRenderer {
    void render(TabletAppClientContext ctx, TabletAppClientState state);

    default TabletAppClientState createScreenState() {
        return new TabletAppClientState() {};
    }

    /** True when the renderer paints the whole tablet surface itself (no default frame or tab row). */
    default boolean ownsTabletSurface() {
        return false;
    }

    /** Asks the app's server side for fresh data; the default sends "refresh" with no argument. */
    default void refresh(TabletAppClientContext ctx, TabletAppClientState state) {
        ctx.actions().send("refresh", "");
    }

    default boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState state, double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState state, double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState state, double mouseX, double mouseY, int button,
                                 double deltaX, double deltaY) {
        return false;
    }

    default boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState state, double mouseX, double mouseY,
                                  double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState state, int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean keyReleased(TabletAppClientContext ctx, TabletAppClientState state, int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState state, char character, int modifiers) {
        return false;
    }
}
