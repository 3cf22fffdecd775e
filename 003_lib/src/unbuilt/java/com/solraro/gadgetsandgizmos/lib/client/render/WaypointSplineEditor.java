/*
 * Provides a client-side wrench editor for spline routes: while the player holds a wrench, it
 * picks the route curve or waypoint under the crosshair and turns use-key presses into insert,
 * remove, select, move, branch or duplicate edits. The host supplies routes through setRoutes and
 * forwards tick, input and render events. The tick handler keeps `hovered` current. The use-key
 * handler either sends an immediate edit to the EditSink or starts a `drag`. A later tick commits
 * the drag when the key is released. Rendering, picking and tooltips all read the shared `hovered`
 * and `drag` state, so a move preview is drawn and picked before it is committed.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSpline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Wrench editor for reusable waypoint splines.
 *
 * <p>While a host is passed visible routes, the wrench owns use-key input and
 * renders those routes. Routes share picking, selection, and edit dispatch,
 * while route-specific {@link EditPolicy} instances decide which edits each
 * route allows.</p>
 */
public final class WaypointSplineEditor {

    /**
     * Picking distances in world units passed to the spline raycasts; the waypoint radius also
     * serves as the tolerance band when pick compares hits along the ray.
     */
    private static final double PICK_DISTANCE = 128.0;
    private static final double CURVE_PICK_RADIUS = 0.32;
    private static final double WAYPOINT_PICK_RADIUS = 0.45;
    private static final double PICK_SAMPLE_SPACING = 0.35;
    /**
     * Colors used only by the built-in renderer; the selected color marks the hovered or dragged
     * waypoint.
     */
    private static final int CURVE_COLOR = 0xFF56DCEB;
    private static final int WAYPOINT_COLOR = 0xFFFFB347;
    private static final int ENDPOINT_COLOR = 0xFF4FE081;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;

    /**
     * ADD carries a curve segment index as its value; every other action carries a waypoint index.
     */
    public enum EditAction { ADD, MOVE, REMOVE, BRANCH, DUPLICATE }

    /**
     * Called once per committed edit; position is the picked curve point for ADD, the waypoint
     * position for REMOVE, and the final preview for MOVE, BRANCH and DUPLICATE.
     */
    @FunctionalInterface
    public interface EditSink {
        /** Receives one committed edit for a route. */
        void edit(UUID routeId, EditAction action, int value, Vec3 position);
    }

    /** Route-specific rules and client hints for the shared spline wrench. */
    public interface EditPolicy {
        /**
         * Default rules keep both endpoints fixed: with 4 waypoints, only indices 1 and 2 may be
         * moved or removed.
         */
        EditPolicy INTERIOR = new EditPolicy() {};

        /** Whether this waypoint can be dragged. */
        default boolean canMove(int waypointIndex, int count) {
            // For count 1 or 2 no index passes both checks, so nothing can be moved.
            return waypointIndex > 0 && waypointIndex < count - 1;
        }
        /** Whether this waypoint can be removed. */
        default boolean canRemove(int waypointIndex, int count) { return waypointIndex > 0 && waypointIndex < count - 1; }
        /** Whether using the wrench on a curve may insert a waypoint. */
        default boolean canAdd() { return true; }
        /** Whether inserting a waypoint requires holding sprint. */
        default boolean addWithSprint() { return true; }
        /** Whether removal is triggered by sprint instead of sneak. */
        default boolean removeWithSprint() { return false; }
        /** Whether sneaking while using the wrench duplicates this waypoint. */
        default boolean canDuplicate(int waypointIndex, int count) { return false; }
        /** Whether a waypoint that cannot be moved may still be selected. */
        default boolean canSelect() { return false; }
        /** Called when a waypoint is selected without being moved. */
        default void onSelect(int waypointIndex) {}
        /** Clamp a dragged position before preview and serialization. */
        default Vec3 constrain(int waypointIndex, Vec3 proposedPosition) { return proposedPosition; }
        /** Whether Alt + drag branches a new spline. Duplicate uses sneak instead. */
        default boolean canBranch(int waypointIndex, int count) { return false; }
        /** Higher values win when waypoints overlap. */
        default int pickPriority(int waypointIndex, int count, boolean branchModifier) { return 0; }
        /** Clamp a drag that starts a new branch. */
        default Vec3 constrainBranch(int waypointIndex, Vec3 proposedPosition) {
            // Branch drags fall back to the ordinary move constraint unless a policy overrides
            // this.
            return constrain(waypointIndex, proposedPosition);
        }
        /** Color of the new point in the branch preview. */
        default int branchColor() { return 0xFF4FE081; }
        /** Controls previewed while dragging. */
        default List<Vec3> previewControls(UUID routeId, int waypointIndex, Vec3 preview, List<Vec3> current) {
            return current;
        }
        /** Optional route-specific renderer color. */
        default Integer pointColor(int waypointIndex, int count) { return null; }
        /** Owns scroll while hovering; return true to cancel normal scrolling. */
        default boolean onScroll(int waypointIndex, double delta) { return false; }
        /** Route-wide scroll hook for hovered waypoints or curves. */
        default boolean onRouteScroll(int waypointIndex, int segmentIndex, Vec3 pickedPosition, double delta) {
            // A hovered curve passes waypointIndex -1, so by default curve scrolling is never
            // claimed.
            return waypointIndex >= 0 && onScroll(waypointIndex, delta);
        }
        /** Status lines shown while this route owns the hovered waypoint. */
        default List<Component> tooltip(int waypointIndex, int count, Vec3 pickedPosition, boolean branchModifier) { return List.of(); }
        /** Route-wide status hint for hovered waypoints or curves. */
        default List<Component> routeTooltip(int waypointIndex, int count, Vec3 pickedPosition, boolean branchModifier) {
            // Curves (index -1) show no tooltip by default; waypoints delegate to tooltip.
            return waypointIndex < 0 ? List.of() : tooltip(waypointIndex, count, pickedPosition, branchModifier);
        }
    }

    /** One route previewed and edited in the same wrench session. */
    public record Route(UUID id, List<Vec3> waypoints, EditPolicy policy) {
        /**
         * Copies the waypoint list so later changes to the caller's list do not reach the editor;
         * a null policy falls back to INTERIOR.
         */
        public Route {
            waypoints = List.copyOf(waypoints);
            policy = policy == null ? EditPolicy.INTERIOR : policy;
        }
    }

    /** Host-provided line renderer for all visible routes. */
    @FunctionalInterface
    public interface WorldRenderer {
        /**
         * When set, replaces the built-in drawing entirely and receives every route, including
         * short ones, with no branch or duplicate previews.
         */
        void render(RenderLevelStageEvent event, List<RenderedRoute> routes);
    }

    /** Route snapshot passed to the world renderer. */
    public record RenderedRoute(UUID id, WaypointSpline spline, int selectedWaypoint) {}

    /** Data-only hover result used by the wrench picker. -1 means not a waypoint / not a curve segment. */
    public record Selection(UUID routeId, int segmentIndex, int waypointIndex, Vec3 position, double rayDistance) {
        /**
         * Factories keep the convention that exactly one of segmentIndex and waypointIndex is -1.
         */
        private static Selection curve(UUID routeId, int segmentIndex, Vec3 position, double rayDistance) {
            return new Selection(routeId, segmentIndex, -1, position, rayDistance);
        }

        private static Selection waypoint(UUID routeId, int waypointIndex, Vec3 position, double rayDistance) {
            return new Selection(routeId, -1, waypointIndex, position, rayDistance);
        }
    }

    /** Local editing state until releasing the use key commits one waypoint update. */
    private record Drag(UUID routeId, int waypointIndex, double rayDistance, Vec3 original, Vec3 preview,
                        boolean branching,
                        boolean duplicating) {}

    /**
     * Receives every committed edit; the editor never changes route data itself and waits for the
     * host to call setRoutes again.
     */
    private final EditSink edits;
    /**
     * True exactly while the last setRoutes list was non-empty; clear resets it.
     */
    private boolean visible;
    private List<Route> routes = List.of();
    /**
     * Splines built once per setRoutes and keyed by route id; used whenever no move preview
     * changes a route's shape.
     */
    private Map<UUID, WaypointSpline> splines = Map.of();
    /**
     * Recomputed each tick; during a drag it points at the dragged waypoint at its preview
     * position.
     */
    private @Nullable Selection hovered;
    /**
     * Non-null from a use-key press on a movable waypoint until release, loss of the wrench, or
     * loss of its route.
     */
    private @Nullable Drag drag;
    private List<Component> toolbar = List.of();
    private @Nullable WorldRenderer worldRenderer;

    public WaypointSplineEditor(EditSink edits) { this.edits = edits; }

    /**
     * Replaces the visible routes and rebuilds the spline cache, which is why each change of
     * waypoints needs another call.
     */
    public void setRoutes(List<Route> next) {
        visible = !next.isEmpty();
        routes = List.copyOf(next);
        Map<UUID, WaypointSpline> rebuilt = new LinkedHashMap<>();
        for (var route : routes) {
            rebuilt.put(route.id(), WaypointSpline.of(route.waypoints()));
        }
        splines = Map.copyOf(rebuilt);
        hovered = null;
        // The && binds tighter than ||, so an active drag survives a refresh only when its route
        // id is still present.
        if (!visible || drag != null && routes.stream().noneMatch(route -> route.id().equals(drag.routeId()))) {
            drag = null;
        }
    }

    /**
     * Drops all route, hover, drag and toolbar state; the host renderer set by setWorldRenderer is
     * kept.
     */
    public void clear() {
        visible = false;
        routes = List.of();
        splines = Map.of();
        hovered = null;
        drag = null;
        toolbar = List.of();
    }

    /** HUD-only hints supplied by the host editor while the wrench is held. */
    public void setToolbar(List<Component> next) {
        toolbar = List.copyOf(next);
    }

    /** Supplies an optional host line renderer; null uses the built-in renderer. */
    public void setWorldRenderer(@Nullable WorldRenderer renderer) {
        worldRenderer = renderer;
    }

    public void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Opening a screen, leaving the level, or an empty route set abandons a drag without
        // sending any edit.
        if (!visible || mc.level == null || player == null || mc.screen != null) {
            hovered = null;
            drag = null;
            return;
        }
        if (drag != null) {
            // Putting the wrench away mid-drag also cancels without an edit.
            if (!hasWrench(player)) {
                drag = null;
                hovered = null;
                return;
            }
            // Releasing the use key is the only path that commits a drag.
            if (!mc.options.keyUse.isDown()) {
                finishDrag();
                return;
            }
            // The dragged point slides along the look ray at the distance where it was first
            // picked, so turning the head moves it on a sphere around the eyes.
            Vec3 point = player.getEyePosition().add(player.getLookAngle().scale(drag.rayDistance()));
            Route route = route(drag.routeId());
            if (route == null) {
                drag = null;
                return;
            }
            // Both flags are sticky once set. Duplicating can start mid-drag by sneaking unless
            // the drag is already branching. Branching needs Alt and is blocked once duplicating.
            boolean duplicating = drag.duplicating() || !drag.branching()
                && player.isShiftKeyDown()
                && route.policy().canDuplicate(drag.waypointIndex(), route.waypoints().size());
            boolean branching = drag.branching()
                || (Screen.hasAltDown() && !duplicating
                    && route.policy().canBranch(drag.waypointIndex(), route.waypoints().size()));
            // Duplicate previews are not constrained; branch and move previews pass through the
            // matching policy clamp.
            point = duplicating ? point
                : branching ? route.policy().constrainBranch(drag.waypointIndex(), point)
                : route.policy().constrain(drag.waypointIndex(), point);
            drag = new Drag(drag.routeId(), drag.waypointIndex(), drag.rayDistance(), drag.original(), point,
                branching, duplicating);
            // Keeping hovered on the preview makes the renderer highlight it and the HUD show its
            // tooltip.
            hovered = Selection.waypoint(drag.routeId(), drag.waypointIndex(), point, drag.rayDistance());
            return;
        }
        // With no drag, hover is recomputed by a fresh ray pick each tick, or cleared without a
        // wrench.
        hovered = hasWrench(player) ? pick(player) : null;
    }

    public void onInteractionKeyMappingTriggered(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || !visible) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null || mc.screen != null || !hasWrench(player)) return;

        // Holding the use key is already a drag; never convert it into another edit.
        if (drag != null) {
            consume(event);
            return;
        }

        // Falls back to a fresh pick when no tick has set a hover yet.
        Selection selected = hovered != null ? hovered : pick(player);
        if (selected == null) return;
        Route route = route(selected.routeId());
        if (route == null) return;

        // Duplication needs sneak on a waypoint the policy allows. It also disables removal below,
        // because both use sneak by default.
        boolean duplicate = player.isShiftKeyDown()
            && selected.waypointIndex() >= 0
            && route.policy().canDuplicate(selected.waypointIndex(), route.waypoints().size());
        // With the default policy, sneak removes; policies returning true for removeWithSprint
        // move removal to the sprint key.
        boolean remove = route.policy().removeWithSprint() ? mc.options.keySprint.isDown() : player.isShiftKeyDown();

        // Removal takes priority over insertion and dragging.
        if (remove && !duplicate && selected.waypointIndex() >= 0
            && route.policy().canRemove(selected.waypointIndex(), route.waypoints().size())) {
            sendEdit(selected.routeId(), EditAction.REMOVE, selected.waypointIndex(), selected.position());
            consume(event);
            return;
        }

        // Inserts only with the modifier expected by this route's policy.
        if ((!route.policy().addWithSprint() || mc.options.keySprint.isDown())
            && selected.segmentIndex() >= 0 && route.policy().canAdd()) {
            // Example with the default policy: sprint plus use on curve segment 2 sends ADD with
            // value 2 and the hit point on the curve.
            sendEdit(selected.routeId(), EditAction.ADD, selected.segmentIndex(), selected.position());
            consume(event);
            return;
        }

        // A bare curve hit with no allowed insert is left unconsumed, so the normal use action
        // proceeds.
        if (selected.waypointIndex() < 0) return;
        if (!route.policy().canMove(selected.waypointIndex(), route.waypoints().size())) {
            // Unmovable waypoints only consume the click when the policy opts into selection;
            // otherwise the use key falls through.
            if (route.policy().canSelect()) {
                route.policy().onSelect(selected.waypointIndex());
                consume(event);
            }
            return;
        }
        // Preview starts equal to the original. Branching is fixed at press time when Alt is held,
        // and the tick handler may still switch it on later.
        drag = new Drag(selected.routeId(), selected.waypointIndex(), selected.rayDistance(), selected.position(), selected.position(),
            !duplicate && Screen.hasAltDown()
                && route.policy().canBranch(selected.waypointIndex(), route.waypoints().size()),
            duplicate);
        consume(event);
    }

    public void onRenderWorld(RenderLevelStageEvent event) {
        // Draws once per frame, at the stage after translucent blocks.
        if (!visible || routes.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        if (worldRenderer != null) {
            // The host path gets the live move preview through renderedSpline and the hovered
            // index, or -1, for each route.
            worldRenderer.render(event, routes.stream()
                .map(route -> new RenderedRoute(route.id(), renderedSpline(route),
                    hovered != null && route.id().equals(hovered.routeId()) ? hovered.waypointIndex() : -1))
                .toList());
            return;
        }

        List<WaypointSplineRenderer.RouteVisual> visuals = new ArrayList<>();
        for (var route : routes) {
            // A single-point or empty route has no curve to draw, so the built-in path skips it.
            if (route.waypoints().size() < 2) continue;
            int selected = hovered != null && route.id().equals(hovered.routeId()) ? hovered.waypointIndex() : -1;
            // Entries are whatever pointColor returns, null by default, one per waypoint.
            List<Integer> colors = new ArrayList<>();
            for (int i = 0; i < route.waypoints().size(); i++) {
                colors.add(route.policy().pointColor(i, route.waypoints().size()));
            }
            visuals.add(new WaypointSplineRenderer.RouteVisual(renderedSpline(route), CURVE_COLOR,
                WAYPOINT_COLOR, ENDPOINT_COLOR, SELECTED_COLOR, selected, colors));
            // Branch preview is a two-point spline from the grabbed waypoint to the preview,
            // highlighting index 1, the new point, in the policy's branch color.
            if (drag != null && drag.branching() && route.id().equals(drag.routeId())) {
                visuals.add(new WaypointSplineRenderer.RouteVisual(
                    WaypointSpline.of(List.of(drag.original(), drag.preview())),
                    CURVE_COLOR, WAYPOINT_COLOR, ENDPOINT_COLOR, SELECTED_COLOR, 1,
                    List.of(WAYPOINT_COLOR, route.policy().branchColor())));
            }
            // Duplicate preview translates the whole route: original (0,64,0) and preview (2,64,1)
            // give offset (2,0,1), added to every waypoint.
            if (drag != null && drag.duplicating() && route.id().equals(drag.routeId())) {
                Vec3 offset = drag.preview().subtract(drag.original());
                visuals.add(new WaypointSplineRenderer.RouteVisual(
                    WaypointSpline.of(route.waypoints().stream().map(point -> point.add(offset)).toList()),
                    CURVE_COLOR, WAYPOINT_COLOR, ENDPOINT_COLOR, SELECTED_COLOR, drag.waypointIndex(), colors));
            }
        }

        Camera camera = event.getCamera();
        var bufferSource = mc.renderBuffers().bufferSource();
        WaypointSplineRenderer.render(event.getPoseStack(), camera.getPosition(), bufferSource, visuals);
    }

    /** Forwards wrench scrolling to the hovered route's policy. */
    public void onMouseScrolling(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips scrolls already cancelled by another handler, zero vertical deltas, and any scroll
        // during a drag, leaving normal scrolling in place.
        if (event.isCanceled() || event.getScrollDeltaY() == 0.0 || !visible || drag != null
            || mc.screen != null || mc.player == null || !hasWrench(mc.player)) return;
        Selection selected = hovered != null ? hovered : pick(mc.player);
        if (selected == null) return;
        Route route = route(selected.routeId());
        if (route != null && route.policy().onRouteScroll(selected.waypointIndex(), selected.segmentIndex(),
            selected.position(), event.getScrollDeltaY())) {
            // The event is cancelled only when the policy claims the scroll.
            event.setCanceled(true);
        }
    }

    public void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!visible || mc.options.hideGui || mc.screen != null || mc.player == null || !hasWrench(mc.player)) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // Toolbar lines stack upward from 64 px above the bottom. Iterating entries and their
        // wrapped lines in reverse keeps reading order top to bottom. Each line first moves y up
        // by the font height plus 3.
        int y = graphics.guiHeight() - 64;
        for (int lineIndex = toolbar.size() - 1; lineIndex >= 0; lineIndex--) {
            // Wraps to the screen width minus 24, but never narrower than 80 px.
            var lines = mc.font.split(toolbar.get(lineIndex), Math.max(80, graphics.guiWidth() - 24));
            for (int lineY = lines.size() - 1; lineY >= 0; lineY--) {
                int width = mc.font.width(lines.get(lineY));
                int x = (graphics.guiWidth() - width) / 2;
                y -= mc.font.lineHeight + 3;
                // Dark translucent box padded 4 px each side behind each centered line.
                graphics.fill(x - 4, y - 2, x + width + 4, y + mc.font.lineHeight + 1, 0xAA101820);
                graphics.drawString(mc.font, lines.get(lineY), x, y, 0xFFE0EDF4, false);
            }
        }
        if (hovered == null) return;
        Route route = route(hovered.routeId());
        if (route == null) return;
        // Tooltip sits just right of and below the screen center; the branch flag is true only
        // while a branching drag is active.
        var lines = route.policy().routeTooltip(hovered.waypointIndex(), route.waypoints().size(), hovered.position(),
            drag != null && drag.branching());
        if (lines.isEmpty()) return;
        graphics.renderComponentTooltip(mc.font, lines, graphics.guiWidth() / 2 + 10, graphics.guiHeight() / 2 + 8);
    }

    private void finishDrag() {
        // The drag is cleared before any callback or edit, so the editor is idle whether or not an
        // edit follows.
        Drag completed = drag;
        drag = null;
        if (completed == null) return;
        // A release within about 0.001 units of the start (squared distance 1e-6) counts as a
        // click: the policy gets onSelect and nothing is sent.
        if (completed.original().distanceToSqr(completed.preview()) <= 1.0e-6) {
            Route route = route(completed.routeId());
            if (route != null) route.policy().onSelect(completed.waypointIndex());
            return;
        }
        // Duplicate takes precedence over branch, which takes precedence over a plain move.
        sendEdit(completed.routeId(), completed.duplicating() ? EditAction.DUPLICATE
            : completed.branching() ? EditAction.BRANCH : EditAction.MOVE, completed.waypointIndex(),
            completed.preview());
    }

    private @Nullable Selection pick(LocalPlayer player) {
        return pick(player.getEyePosition(), player.getLookAngle(), Screen.hasAltDown());
    }

    /**
     * Returns the best curve or waypoint hit across all routes, or null. A curve hit replaces a
     * curve best only if closer, and a waypoint best only if closer by more than
     * WAYPOINT_PICK_RADIUS. A waypoint hit wins if more than that radius closer, or if no farther
     * than radius beyond the best and its pickPriority is at least as high. A curve best has
     * minimum priority, so nearby waypoints beat it. Example: best waypoint at 10.0 with priority
     * 0 loses to one at 10.3 with priority 1, but not to one at 10.6.
     */
    public @Nullable Selection pick(Vec3 origin, Vec3 direction, boolean branchModifier) {
        Selection best = null;
        for (Route route : routes) {
            // Picks against the previewed geometry, so during a move the curve under the cursor
            // matches what is drawn.
            WaypointSpline spline = renderedSpline(route);
            var curve = spline.raycast(origin, direction, PICK_DISTANCE, CURVE_PICK_RADIUS, PICK_SAMPLE_SPACING);
            if (curve.found() && (best == null || curve.rayDistance() < best.rayDistance()
                - (best.waypointIndex() >= 0 ? WAYPOINT_PICK_RADIUS : 0.0))) {
                best = Selection.curve(route.id(), curve.segmentIndex(), curve.position(), curve.rayDistance());
            }

            var waypoint = spline.raycastWaypoint(origin, direction, PICK_DISTANCE, WAYPOINT_PICK_RADIUS);
            if (!waypoint.found()) continue;
            int priority = route.policy().pickPriority(waypoint.waypointIndex(), route.waypoints().size(),
                branchModifier);
            Route bestRoute = best == null ? null : route(best.routeId());
            int bestPriority = best == null || bestRoute == null || best.waypointIndex() < 0 ? Integer.MIN_VALUE
                : bestRoute.policy().pickPriority(best.waypointIndex(), bestRoute.waypoints().size(),
                branchModifier);
            if (best == null || waypoint.rayDistance() < best.rayDistance() - WAYPOINT_PICK_RADIUS
                || waypoint.rayDistance() <= best.rayDistance() + WAYPOINT_PICK_RADIUS && priority >= bestPriority) {
                best = Selection.waypoint(route.id(), waypoint.waypointIndex(), waypoint.position(),
                    waypoint.rayDistance());
            }
        }
        return best;
    }

    /** Client-only render preview of the controls while a waypoint is being moved. */
    private List<Vec3> renderedControls(Route route) {
        // Branch and duplicate drags leave the route's own controls unchanged; their previews are
        // drawn as separate visuals.
        if (drag == null || drag.branching() || drag.duplicating()) return route.waypoints();
        List<Vec3> controls = new ArrayList<>(route.waypoints());
        // Only the dragged route gets the preview substituted, and only for an index inside its
        // list.
        if (route.id().equals(drag.routeId()) && drag.waypointIndex() >= 0
            && drag.waypointIndex() < controls.size()) {
            controls.set(drag.waypointIndex(), drag.preview());
        }
        // Every route passes through the policy hook with the dragged route's id, so a policy may
        // reshape other routes' previews during the drag.
        return route.policy().previewControls(drag.routeId(), drag.waypointIndex(), drag.preview(), controls);
    }

    private WaypointSpline renderedSpline(Route route) {
        // The cache is used unless a plain move is active; then each call rebuilds the spline from
        // the previewed controls, for every render and pick.
        if (drag == null || drag.branching() || drag.duplicating()) {
            WaypointSpline spline = splines.get(route.id());
            return spline == null ? WaypointSpline.of(route.waypoints()) : spline;
        }
        return WaypointSpline.of(renderedControls(route));
    }

    private @Nullable Route route(UUID id) {
        // Linear scan returning the first route with a matching id, or null once the route has
        // left the set.
        return routes.stream().filter(route -> route.id().equals(id)).findFirst().orElse(null);
    }

    private void sendEdit(UUID routeId, EditAction action, int index, Vec3 point) {
        edits.edit(routeId, action, index, point);
    }

    /**
     * Cancels the normal use action and suppresses the hand swing animation.
     */
    private static void consume(InputEvent.InteractionKeyMappingTriggered event) {
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * A wrench in either hand counts, matched by the shared wrench item tag.
     */
    private static boolean hasWrench(LocalPlayer player) {
        return player.getMainHandItem().is(Tags.Items.TOOLS_WRENCH)
            || player.getOffhandItem().is(Tags.Items.TOOLS_WRENCH);
    }
}
