/*
 * Draws a control panel for steering a view and turns mouse input on it into ViewControlInput
 * messages for a sender supplied by the caller. Each render entry point (compact panel, full
 * overlay, or chin strip) stores the latest state, sender and layout in fields. The mouse handlers
 * then hit-test against whichever layout was drawn last, so a render must come before clicks do
 * anything. A stick drag keeps a normalized offset that tick sends at most once per game tick,
 * while a zoom drag sends a field of view at once; mouseReleased clears all drag state and is also
 * used whenever the source, visibility or a control action takes over. All drawing goes through
 * Canvas, and the GuiGraphics overloads only forward fill and drawString to it.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.ui.RasterRectangles;
import com.solraro.gadgetsandgizmos.lib.config.ViewfinderConfig;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlInput;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlState;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewRig;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ViewControlPanel {
    /**
     * Starts as a no-op so a tick or click before the first render never dereferences null; every
     * render replaces it.
     */
    private Consumer<ViewControlInput> sender = ignored -> {};
    private ViewReference source;
    private Runnable takeControlAction;
    private Runnable interactAction;
    /**
     * Captured once at construction; renderOverlay passes the milliseconds elapsed since then to
     * ViewfinderOverlay.
     */
    private final long viewStarted = Util.getMillis();
    /**
     * Holds a default until a render supplies the real state; the toggle clicks read its
     * flashlight, tracking and lock flags to pick 0 or 1.
     */
    private ViewControlState state = new ViewControlState(ViewRig.Mode.LOCKED, 70.0, false);
    /**
     * center and bottom locate the stick hub at (center, bottom - 25) for both hit-testing and
     * dragging. left and right are set only by the compact render. radius starts at 18 but every
     * render overwrites it from the layout.
     */
    private int left, right, center, bottom, radius = 18;
    private ViewControlLayout layout;
    /**
     * Non-null only after renderOverlay, and both other render paths clear it. While set,
     * mouseClicked lets it toggle visibility and ignores every other control when the overlay is
     * hidden.
     */
    private ViewControlLayout.Bounds overlayToggle;
    private boolean overlayVisible = true;
    /**
     * An empty string means no drag; "stick" or "zoom" selects the branch that drag and tick take.
     */
    private String dragging = "";
    /**
     * Stick offset in units of radius, kept inside the unit circle by drag and reset to zero on
     * release.
     */
    private double stickX, stickY;
    /**
     * Game time of the last stick input sent; Long.MIN_VALUE guarantees the first tick after
     * grabbing the stick always sends.
     */
    private long sentTick = Long.MIN_VALUE;

    /**
     * A different source first ends any drag, so held stick input is not carried over to it; equal
     * sources, including two nulls, change nothing.
     */
    public void setSource(ViewReference source) {
        if (Objects.equals(this.source, source)) return;
        mouseReleased();
        this.source = source;
    }

    public void setTakeControlAction(Runnable action) {
        this.takeControlAction = action;
    }

    public void setInteractAction(Runnable action) {
        this.interactAction = action;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    /**
     * Ends any drag when visibility actually changes, so a held stick cannot keep sending while
     * its control is not drawn.
     */
    public void setOverlayVisible(boolean visible) {
        if (overlayVisible == visible) return;
        mouseReleased();
        overlayVisible = visible;
    }

    /**
     * Adapts GuiGraphics to Canvas without overriding layer, so layered icon parts land on the
     * same surface in call order.
     */
    public void render(GuiGraphics graphics, Font font, int x, int y, int width, int height, ViewControlState state, Consumer<ViewControlInput> sender) {
        render(new Canvas() {
            @Override
            public void fill(int left, int top, int right, int bottom, int color) {
                graphics.fill(left, top, right, bottom, color);
            }

            @Override
            public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                graphics.drawString(font, text, x, y, color, shadow);
            }
        }, font, x, y, width, height, state, sender);
    }

    /**
     * Centres the panel and caps it at 142 pixels each side of the centre, with a 4-pixel margin,
     * across the bottom 72 pixels. For example, x 0 and width 400 give center 200, left 58 and
     * right 342.
     */
    public void render(Canvas graphics, Font font, int x, int y, int width, int height, ViewControlState state, Consumer<ViewControlInput> sender) {
        this.state = state;
        this.sender = sender;
        layout = ViewControlLayout.compact(x, y, width, height);
        overlayToggle = null;
        radius = layout.radius();
        center = x + width / 2;
        left = Math.max(x + 4, center - 142);
        right = Math.min(x + width - 4, center + 142);
        bottom = y + height - 4;
        graphics.fill(left, bottom - 72, right, bottom, 0xC9152433);

        // Splits the inner width into three columns, one per mode by ordinal; the floor of 1 keeps
        // a very narrow panel from getting zero or negative widths. With left 58 and right 342
        // each column is (284 - 8) / 3 = 92.
        int modeWidth = Math.max(1, (right - left - 8) / 3);
        for (ViewRig.Mode mode : ViewRig.Mode.values()) {
            int modeLeft = left + 4 + mode.ordinal() * modeWidth;
            graphics.fill(modeLeft, bottom - 68, modeLeft + modeWidth - 2, bottom - 51, mode == state.mode() ? 0xFF44796F : 0xFF304758);
            // Title-cases the enum name, so LOCKED is shown as Locked.
            String label = mode.name().substring(0, 1) + mode.name().substring(1).toLowerCase(Locale.ROOT);
            graphics.drawCenteredString(font, label, modeLeft + modeWidth / 2, bottom - 64, 0xFFF0F6FA);
        }

        circle(graphics, center, bottom - 25, radius + 2, 0xFF16232C);
        circle(graphics, center, bottom - 25, radius, 0xFF405968);
        // The knob is offset by the stick fraction times radius, so full deflection puts its
        // centre on the rim.
        circle(graphics, center + (int)(stickX * radius), bottom - 25 + (int)(stickY * radius), 6, 0xFFAFD8D0);

        int zoomLeft = left + 7;
        int zoomRight = center - radius - 10;
        graphics.drawString(font, "Zoom", zoomLeft, bottom - 39, 0xFFE1EDF5, false);
        graphics.fill(zoomLeft, bottom - 21, zoomRight, bottom - 16, 0xFF607482);
        // fov 120 puts the knob at the left end and fov 5 at the right; fov 62.5 gives (120 -
        // 62.5) / 115 = 0.5, halfway along. The floor of 1 guards a track with no width.
        int knob = zoomLeft + (int)(((120.0 - state.fov()) / 115.0) * Math.max(1, zoomRight - zoomLeft));
        graphics.fill(knob - 2, bottom - 25, knob + 3, bottom - 12, 0xFFB9DFD9);

        int flashLeft = center + radius + 10;
        graphics.fill(flashLeft, bottom - 34, layout.flashlight().x() + layout.flashlight().width(), bottom - 12, state.flashlight() ? 0xFF829445 : 0xFF304758);
        // Trims the label to the flashlight width minus 8 so it cannot spill past the button.
        graphics.drawString(font, font.plainSubstrByWidth("Flashlight", Math.max(1, layout.flashlight().width() - 8)), flashLeft + 4, bottom - 27, 0xFFF0F6FA, false);
        trackingIcon(graphics, layout.tracking(), state.autoTracking());
        targetLockIcon(graphics, layout.targetLock(), state.lockTarget());
        if (takeControlAction != null) takeControlIcon(graphics, layout.takeControl());
        // Because render calls tick, stick input keeps flowing while the mouse is held still,
        // still limited to once per game tick.
        tick();
    }

    /**
     * The visibility toggle is drawn even when the overlay is hidden, so the user can always bring
     * it back. The local layout is also stored in the field so clicks use the bounds drawn here.
     */
    public void renderOverlay(Canvas graphics, Font font, int x, int y, int width, int height, ViewControlState state, Consumer<ViewControlInput> sender) {
        ViewControlLayout layout = ViewControlLayout.overlay(x, y, width, height);
        this.layout = layout;
        overlayToggle = layout.overlayToggle();
        if (overlayVisible) {
            ViewfinderOverlay.render(graphics, font, x, y, width, height,
                    ViewfinderConfig.frame(source), ViewfinderConfig.grid(source), state.fov(),
                    Util.getMillis() - viewStarted, 0,
                    layout.flashlight().x() + layout.flashlight().width() - x + 4, layout.radius() * 2 + 12);
            renderControls(graphics, font, width, height, layout, state, sender);
        }
        visibilityIcon(graphics, overlayToggle, overlayVisible);
    }

    public void renderOverlay(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                              ViewControlState state, Consumer<ViewControlInput> sender) {
        renderOverlay(new Canvas() {
            @Override
            public void fill(int left, int top, int right, int bottom, int color) {
                graphics.fill(left, top, right, bottom, color);
            }

            @Override
            public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                graphics.drawString(font, text, x, y, color, shadow);
            }
        }, font, x, y, width, height, state, sender);
    }

    /**
     * Clears overlayToggle so an overlay drawn earlier cannot gate clicks on the chin controls.
     */
    public void renderChin(Canvas graphics, Font font, int x, int y, int width, int height, ViewControlState state, Consumer<ViewControlInput> sender) {
        overlayToggle = null;
        graphics.fill(x, y, x + width, y + height, 0xF0152433);
        renderControls(graphics, font, width, height, ViewControlLayout.chin(x, y, width, height), state, sender);
    }

    /**
     * Stores state, sender and layout so clicks match what was drawn. bottom is set to stickY + 25
     * so that the bottom - 25 used by hit-testing and dragging lands back on the stick centre.
     */
    private void renderControls(Canvas graphics, Font font, int width, int height, ViewControlLayout layout, ViewControlState state, Consumer<ViewControlInput> sender) {
        this.state = state;
        this.sender = sender;
        this.layout = layout;
        center = layout.stickX();
        bottom = layout.stickY() + 25;
        radius = layout.radius();
        circle(graphics, center, layout.stickY(), radius, 0xFF747877);
        // Knobs and glyphs go to layer 1 so a Canvas that separates layers can draw them above the
        // base shapes; the default layer is the same canvas.
        Canvas foreground = graphics.layer(1);
        // The knob radius is 30% of the stick radius but at least 4, so radius 30 gives 9.
        circle(foreground, center + (int)(stickX * radius), layout.stickY() + (int)(stickY * radius), Math.max(4, radius * 3 / 10), 0xFFCED0CE);
        for (ViewRig.Mode mode : ViewRig.Mode.values()) {
            ViewControlLayout.Bounds bounds = layout.modes().get(mode.ordinal());
            rounded(graphics, bounds, bounds.height() / 2, mode == state.mode() ? 0xFF77B5AC : 0xFF304758);
            graphics.drawCenteredString(font, mode.name(), bounds.centerX(), bounds.centerY() - font.lineHeight / 2, 0xFFF0F6FA);
        }
        ViewControlLayout.Bounds zoom = layout.zoom();
        graphics.fill(zoom.x(), zoom.y(), zoom.x() + zoom.width(), zoom.y() + zoom.height(), 0xFF607482);
        // A track wider than tall is drawn horizontally with fov 120 at the left. Otherwise fov 5
        // is at the top and 120 at the bottom, which matches drag measuring its vertical fraction
        // from the bottom.
        if (zoom.width() > zoom.height()) {
            int knob = zoom.x() + (int)(((120.0 - state.fov()) / 115.0) * zoom.width());
            foreground.fill(knob - 2, zoom.y() - 3, knob + 3, zoom.y() + zoom.height() + 3, 0xFFB9DFD9);
        } else {
            int knob = zoom.y() + (int)(((state.fov() - 5.0) / 115.0) * zoom.height());
            // The knob reaches at least the track width out on each side, and its half-height is
            // at least 2, growing with the smaller screen dimension.
            int halfWidth = Math.max(zoom.width(), width / 50);
            int halfHeight = Math.max(2, Math.min(width, height) / 160);
            foreground.fill(zoom.centerX() - halfWidth, knob - halfHeight, zoom.centerX() + halfWidth, knob + halfHeight, 0xFFB9DFD9);
        }
        ViewControlLayout.Bounds flash = layout.flashlight();
        rounded(graphics, flash, flash.width() / 4, state.flashlight() ? 0xFF77B5AC : 0xFF747877);
        // The flashlight glyph is a bar, a small cap at its left end, and a head that widens
        // toward the right.
        int iconX = flash.x() + flash.width() / 5, iconY = flash.centerY(), length = Math.max(5, flash.width() * 3 / 5), half = Math.max(2, flash.height() / 10);
        foreground.fill(iconX, iconY - half, iconX + length * 2 / 3, iconY + half, 0xFFF0F6FA);
        foreground.fill(iconX - 1, iconY - half - 1, iconX + 2, iconY + half + 1, 0xFFF0F6FA);
        // Each head row is shortened by half its distance from the middle row, which tapers the
        // outer edge.
        for (int row = -half - 1; row <= half + 1; row++) foreground.fill(iconX + length * 2 / 3, iconY + row, iconX + length - Math.abs(row) / 2, iconY + row + 1, 0xFFF0F6FA);
        trackingIcon(graphics, layout.tracking(), state.autoTracking());
        targetLockIcon(graphics, layout.targetLock(), state.lockTarget());
        if (takeControlAction != null) takeControlIcon(graphics, layout.takeControl());
        // The on/off colours of the frame and grid buttons come from ViewfinderConfig for the
        // current source.
        viewfinderIcon(graphics, layout.frame(), false, ViewfinderConfig.frame(source));
        viewfinderIcon(graphics, layout.grid(), true, ViewfinderConfig.grid(source));
        if (interactAction != null) interactIcon(graphics, layout.interact());
        tick();
    }

    /**
     * Sends only while the stick is held, a level exists and the game time differs from the last
     * send. The offset is negated and tripled, so a stick pushed fully right (stickX 1) sends -3.0
     * as its first value.
     */
    public void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && "stick".equals(dragging) && sentTick != level.getGameTime()) {
            sentTick = level.getGameTime();
            sender.accept(new ViewControlInput(-stickX * 3.0, -stickY * 3.0, -1.0, "MANUAL", -1));
        }
    }

    /**
     * Only left and right buttons count, and nothing is handled before a layout has been drawn.
     * Where bounds overlap, the check order sets priority: toggle, take control, frame, grid,
     * interact, modes, stick, zoom, then the three toggles.
     */
    public boolean mouseClicked(double x, double y, int button) {
        if ((button != 0 && button != 1) || layout == null) return false;
        if (overlayToggle != null) {
            if (overlayToggle.contains(x, y)) {
                setOverlayVisible(!overlayVisible);
                return true;
            }
            // While hidden, clicks outside the toggle return false so the screen behind can handle
            // them.
            if (!overlayVisible) return false;
        }
        if (takeControlAction != null && layout.takeControl().contains(x, y)) {
            // Ends any drag before running the action so no stick input stays latched after
            // handing off.
            mouseReleased();
            takeControlAction.run();
            return true;
        }
        if (layout.frame().contains(x, y)) {
            ViewfinderConfig.toggleFrame(source);
            return true;
        }
        if (layout.grid().contains(x, y)) {
            ViewfinderConfig.toggleGrid(source);
            return true;
        }
        if (interactAction != null && layout.interact().contains(x, y)) {
            mouseReleased();
            interactAction.run();
            return true;
        }
        for (int index = 0; index < layout.modes().size(); index++) {
            if (layout.modes().get(index).contains(x, y)) {
                // Maps a button index to the enum ordinal, so layout.modes() must list buttons in
                // enum order and no more of them than there are modes.
                sender.accept(new ViewControlInput(0, 0, -1, ViewRig.Mode.values()[index].name(), -1));
                return true;
            }
        }
        // The grab area is the stick circle plus 5 pixels, so with radius 18 a click up to 23
        // pixels from the hub grabs it. The immediate drag call sets the offset without waiting
        // for movement.
        if (Math.hypot(x - center, y - (bottom - 25)) <= radius + 5) {
            dragging = "stick";
            drag(x, y);
            return true;
        }
        ViewControlLayout.Bounds zoom = layout.zoom();
        // The zoom grab area extends 4 pixels past the track horizontally and 5 vertically, making
        // a thin track easier to hit.
        if (x >= zoom.x() - 4 && x <= zoom.x() + zoom.width() + 4 && y >= zoom.y() - 5 && y <= zoom.y() + zoom.height() + 5) {
            dragging = "zoom";
            drag(x, y);
            return true;
        }
        if (layout.flashlight().contains(x, y)) {
            // Sends the opposite of the current flag, so a lit flashlight sends 0 and an unlit one
            // sends 1.
            sender.accept(new ViewControlInput(0, 0, -1, "", state.flashlight() ? 0 : 1));
            return true;
        }
        if (layout.tracking().contains(x, y)) {
            // Tracking and target lock use the longer constructors, carrying their toggled value
            // in the sixth and seventh positions.
            sender.accept(new ViewControlInput(0, 0, -1, "", -1, state.autoTracking() ? 0 : 1));
            return true;
        }
        if (layout.targetLock().contains(x, y)) {
            sender.accept(new ViewControlInput(0, 0, -1, "", -1, -1, state.lockTarget() ? 0 : 1));
            return true;
        }
        return false;
    }

    /**
     * Consumes the event only while a drag started by mouseClicked is active.
     */
    public boolean mouseDragged(double x, double y) {
        if (dragging.isEmpty()) return false;
        drag(x, y);
        return true;
    }

    public boolean isDragging() {
        return !dragging.isEmpty();
    }

    /**
     * Returns whether a drag was active so the caller knows the release was consumed. It also
     * recentres the stick and resets sentTick so the next grab sends at once.
     */
    public boolean mouseReleased() {
        boolean active = !dragging.isEmpty();
        dragging = "";
        stickX = stickY = 0;
        sentTick = Long.MIN_VALUE;
        return active;
    }

    private void drag(double x, double y) {
        if ("stick".equals(dragging)) {
            // Dividing by length only when it exceeds 1 clamps the offset to the unit circle. With
            // radius 20 and the pointer 30 right and 40 down: dx 1.5, dy 2.0, length 2.5, so the
            // stick is at (0.6, 0.8).
            double dx = (x - center) / radius, dy = (y - (bottom - 25)) / radius, length = Math.max(1, Math.hypot(dx, dy));
            stickX = dx / length;
            stickY = dy / length;
        } else {
            ViewControlLayout.Bounds zoom = layout.zoom();
            // The track counts as vertical only when taller than wide, and then the fraction is
            // measured from the bottom. Clamping pins the fov at 5 or 120 past the ends, and the
            // floor of 1 avoids division by zero. For a horizontal track at x 100 with width 200,
            // a pointer at 150 gives fraction 0.25 and fov 91.25.
            double fraction = zoom.height() > zoom.width()
                    ? 1.0 - Math.clamp((y - zoom.y()) / Math.max(1, zoom.height()), 0.0, 1.0)
                    : Math.clamp((x - zoom.x()) / Math.max(1, zoom.width()), 0.0, 1.0);
            // Slider position maps linearly onto a field of view from 120 down to 5.
            sender.accept(new ViewControlInput(0, 0, 120.0 - (fraction * 115.0), "", -1));
        }
    }

    /**
     * Turns each rectangle RasterRectangles produces for the circle into a fill of one colour on
     * the given canvas.
     */
    private static void circle(Canvas graphics, int x, int y, int radius, int color) {
        RasterRectangles.circle(x, y, radius, (left, top, right, bottom) -> graphics.fill(left, top, right, bottom, color));
    }

    /**
     * Skips empty bounds. The eye outline is two strokes whose offset shrinks linearly from ry at
     * the centre to 0 at the ends; with rx 6 and ry 4, dx 3 gives dy 4 * 3 / 6 = 2. When hidden, a
     * diagonal slash is added across it.
     */
    private static void visibilityIcon(Canvas graphics, ViewControlLayout.Bounds bounds, boolean visible) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        rounded(graphics, bounds, bounds.width() / 4, visible ? 0xFF77B5AC : 0xFF747877);
        graphics = graphics.layer(1);
        int cx = bounds.centerX(), cy = bounds.centerY(), rx = Math.max(3, bounds.width() / 3), ry = Math.max(2, bounds.height() / 5), line = Math.max(1, bounds.width() / 14);
        for (int dx = -rx; dx <= rx; dx++) {
            int dy = ry * (rx - Math.abs(dx)) / rx;
            graphics.fill(cx + dx, cy - dy, cx + dx + line, cy - dy + line, 0xFFF0F6FA);
            graphics.fill(cx + dx, cy + dy, cx + dx + line, cy + dy + line, 0xFFF0F6FA);
        }
        circle(graphics, cx, cy, Math.max(1, ry / 2), 0xFFF0F6FA);
        if (!visible) for (int d = -rx; d <= rx; d++) graphics.fill(cx + d, cy + d, cx + d + line, cy + d + line, 0xFFF0F6FA);
    }

    /**
     * Draws four corner brackets, each arm a third of the inner width, around a centre dot.
     */
    private static void trackingIcon(Canvas graphics, ViewControlLayout.Bounds bounds, boolean enabled) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        rounded(graphics, bounds, bounds.width() / 4, enabled ? 0xFF77B5AC : 0xFF747877);
        graphics = graphics.layer(1);
        int inset = Math.max(3, bounds.width() / 5), left = bounds.x() + inset, right = bounds.x() + bounds.width() - inset, top = bounds.y() + inset, bottom = bounds.y() + bounds.height() - inset;
        int arm = Math.max(2, (right - left) / 3), line = Math.max(1, bounds.width() / 16), color = 0xFFF0F6FA;
        for (int x : new int[]{left, right - line}) {
            graphics.fill(x, top, x + line, top + arm, color);
            graphics.fill(x, bottom - arm, x + line, bottom, color);
        }
        for (int y : new int[]{top, bottom - line}) {
            graphics.fill(left, y, left + arm, y + line, color);
            graphics.fill(right - arm, y, right, y + line, color);
        }
        circle(graphics, bounds.centerX(), bounds.centerY(), Math.max(1, bounds.width() / 12), color);
    }

    /**
     * Draws a padlock body with a shackle above it; when unlocked the shackle moves right by half
     * the body width. The last fill uses a further layer and the button colour to cut a keyhole
     * out of the body.
     */
    private static void targetLockIcon(Canvas graphics, ViewControlLayout.Bounds bounds, boolean locked) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        rounded(graphics, bounds, bounds.width() / 4, locked ? 0xFF77B5AC : 0xFF747877);
        graphics = graphics.layer(1);
        int line = Math.max(1, bounds.width() / 12), half = Math.max(3, bounds.width() / 4), center = bounds.centerX(), middle = bounds.centerY(), top = middle - half, color = 0xFFF0F6FA;
        graphics.fill(center - half, middle, center + half + 1, middle + half, color);
        int shift = locked ? 0 : half;
        graphics.fill(center - half + line + shift, top, center + half - line + shift, top + line, color);
        graphics.fill(center - half + line + shift, top, center - half + line * 2 + shift, middle, color);
        graphics.fill(center + half - line * 2 + shift, top, center + half - line + shift, middle, color);
        graphics.layer(1).fill(center, middle + line, center + line, middle + half - line, locked ? 0xFF77B5AC : 0xFF747877);
    }

    /**
     * Same bracket corners as the viewfinder frame, with a larger centre dot; the button colour
     * never changes.
     */
    private static void takeControlIcon(Canvas graphics, ViewControlLayout.Bounds bounds) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        rounded(graphics, bounds, bounds.width() / 4, 0xFF747877);
        graphics = graphics.layer(1);
        int inset = Math.max(3, bounds.width() / 5), left = bounds.x() + inset, right = bounds.x() + bounds.width() - inset, top = bounds.y() + inset, bottom = bounds.y() + bounds.height() - inset;
        int line = Math.max(1, bounds.width() / 12), length = Math.max(3, (right - left) / 3);
        for (int x : new int[]{left, right - line}) for (int y : new int[]{top, bottom - line}) {
            graphics.fill(x == left ? x : right - length, y, x == left ? left + length : right, y + line, 0xFFF0F6FA);
            graphics.fill(x, y == top ? y : bottom - length, x + line, y == top ? top + length : bottom, 0xFFF0F6FA);
        }
        circle(graphics, bounds.centerX(), bounds.centerY(), Math.max(2, bounds.width() / 8), 0xFFF0F6FA);
    }

    /**
     * The grid style draws lines at one and two thirds in each direction; the frame style draws
     * corner brackets a third of the inner width long.
     */
    private static void viewfinderIcon(Canvas graphics, ViewControlLayout.Bounds bounds, boolean grid, boolean active) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        rounded(graphics, bounds, bounds.width() / 4, active ? 0xFF77B5AC : 0xFF747877);
        graphics = graphics.layer(1);
        int pad = Math.max(3, bounds.width() / 5), line = Math.max(1, bounds.width() / 12), left = bounds.x() + pad, right = bounds.x() + bounds.width() - pad, top = bounds.y() + pad, bottom = bounds.y() + bounds.height() - pad;
        if (grid) {
            for (int i = 1; i < 3; i++) {
                int x = left + (right - left) * i / 3, y = top + (bottom - top) * i / 3;
                graphics.fill(x, top, x + line, bottom, 0xFFF0F6FA);
                graphics.fill(left, y, right, y + line, 0xFFF0F6FA);
            }
        } else {
            int length = Math.max(3, (right - left) / 3);
            for (int x : new int[]{left, right - line}) for (int y : new int[]{top, bottom - line}) {
                graphics.fill(x == left ? x : right - length, y, x == left ? left + length : right, y + line, 0xFFF0F6FA);
                graphics.fill(x, y == top ? y : bottom - length, x + line, y == top ? top + length : bottom, 0xFFF0F6FA);
            }
        }
    }

    /**
     * Rows shrinking from size to 1 pixel form a right-angled triangle, and a diagonal stroke from
     * half size outward adds the tail.
     */
    private static void interactIcon(Canvas graphics, ViewControlLayout.Bounds bounds) {
        rounded(graphics, bounds, bounds.width() / 4, 0xFF747877);
        graphics = graphics.layer(1);
        int x = bounds.x() + bounds.width() / 4, y = bounds.y() + bounds.height() / 4, size = Math.max(6, bounds.width() / 2), line = Math.max(1, bounds.width() / 12);
        for (int row = 0; row < size; row++) graphics.fill(x, y + row, x + Math.max(1, size - row), y + row + 1, 0xFFF0F6FA);
        for (int i = size / 2; i < size; i++) graphics.fill(x + i, y + i, x + i + line, y + i + line, 0xFFF0F6FA);
    }

    /**
     * Same adapter as circle, for rectangles with rounded corners.
     */
    private static void rounded(Canvas graphics, ViewControlLayout.Bounds bounds, int radius, int color) {
        RasterRectangles.rounded(bounds.x(), bounds.y(), bounds.width(), bounds.height(), radius,
                (left, top, right, bottom) -> graphics.fill(left, top, right, bottom, color));
    }

    /**
     * Minimal drawing surface: implementations supply fill and drawString, and layer returns the
     * same canvas unless overridden, so layered content is then drawn in call order.
     */
    public interface Canvas {
        void fill(int left, int top, int right, int bottom, int color);

        default Canvas layer(int index) {
            return this;
        }

        void drawString(Font font, String text, int x, int y, int color, boolean shadow);

        /**
         * Centres by shifting x left by half the text width and always draws with a shadow.
         */
        default void drawCenteredString(Font font, String text, int x, int y, int color) {
            drawString(font, text, x - font.width(text) / 2, y, color, true);
        }
    }
}
