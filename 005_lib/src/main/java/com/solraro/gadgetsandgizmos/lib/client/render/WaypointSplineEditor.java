/*
 * Lets a player holding an item tagged as a wrench edit one or more waypoint routes in the world
 * by clicking and dragging. setRoutes caches a spline per route. Each client tick either raycasts
 * the look ray into hovered or advances an active drag. The use-key handler turns a click into a
 * remove, an add, a select or the start of a drag, and releasing the key sends the finished drag
 * through the EditSink. A per-route EditPolicy decides which actions are allowed and how previews
 * are constrained, while world and GUI rendering read the same hovered and drag state.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSpline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/** Reusable drag-to-edit interaction for waypoint splines. */
public final class WaypointSplineEditor {
	/**
	 * Maximum ray length, in blocks, when picking curves and waypoints.
	 */
	private static final double PICK_DISTANCE = 128.0;
	private static final double CURVE_PICK_RADIUS = 0.32;
	/**
	 * Also the distance margin in pick: a waypoint hit within this many blocks of the current best
	 * can still win on priority, and a curve must be more than this much nearer to displace a
	 * waypoint.
	 */
	private static final double WAYPOINT_PICK_RADIUS = 0.45;
	private static final double PICK_SAMPLE_SPACING = 0.35;
	/**
	 * ARGB colors with full alpha, used by the built-in renderer path; ENDPOINT_COLOR is also the
	 * default branch color.
	 */
	private static final int CURVE_COLOR = 0xFF56DCEB;
	private static final int WAYPOINT_COLOR = 0xFFFFB347;
	private static final int ENDPOINT_COLOR = 0xFF4FE081;
	private static final int SELECTED_COLOR = 0xFFFFFFFF;
	/**
	 * Receives every committed edit; the editor never changes its own route lists, so an edit only
	 * appears once new routes arrive through setRoutes.
	 */
	private final EditSink edits;

	/**
	 * False while no routes are set; each event handler returns early in that state.
	 */
	private boolean visible;

	private List<Route> routes = List.of();

	/**
	 * One spline per route id, built in setRoutes and reused for picking and rendering except
	 * during a plain move drag.
	 */
	private Map<UUID, WaypointSpline> splines = Map.of();

	/**
	 * The target under the crosshair, or during a drag the dragged waypoint at its preview
	 * position.
	 */
	@Nullable
	private Selection hovered;

	/**
	 * Non-null while the use key stays held after grabbing a movable waypoint; ends on key
	 * release, wrench loss, an open screen or removal of its route.
	 */
	@Nullable
	private Drag drag;

	private List<Component> toolbar = List.of();

	/**
	 * Long.MAX_VALUE keeps the help fully opaque until setHelpFade is called.
	 */
	private long helpDelayMillis = Long.MAX_VALUE;

	private long helpFadeMillis;

	/**
	 * Time of the first help draw since the help was last hidden; -1 makes the next draw restart
	 * the timer.
	 */
	private long helpStarted = -1L;

	/**
	 * When set, replaces the built-in route drawing entirely.
	 */
	@Nullable
	private WorldRenderer worldRenderer;

	public WaypointSplineEditor(EditSink edits) {
		this.edits = edits;
	}

	/** Replaces every visible route; several routes can be edited at once. */
	public void setRoutes(List<Route> updated) {
		visible = !updated.isEmpty();
		routes = List.copyOf(updated);
		// A duplicate route id keeps the spline of the later route.
		Map<UUID, WaypointSpline> updatedSplines = new LinkedHashMap<>();
		for (var route : routes) {
			updatedSplines.put(route.id(), WaypointSpline.of(route.waypoints()));
		}
		splines = Map.copyOf(updatedSplines);
		// Old hover indices may not match the new waypoint lists, so hover is dropped and
		// recomputed on the next tick.
		hovered = null;
		// An active drag survives a refresh only while its route id is still present, so
		// refreshing routes mid-drag does not interrupt it.
		if (!visible || drag != null && routes.stream().noneMatch(candidate -> candidate.id().equals(drag.routeId()))) {
			drag = null;
		}
	}

	/**
	 * Unlike setRoutes with an empty list, also drops the toolbar and restarts the help timer.
	 */
	public void clear() {
		visible = false;
		routes = List.of();
		splines = Map.of();
		hovered = null;
		drag = null;
		toolbar = List.of();
		helpStarted = -1L;
	}

	/** Lines always render from bottom-up; callers can put labels first. */
	public void setToolbar(List<Component> lines) {
		toolbar = List.copyOf(lines);
	}

	public void setHelpFade(long visibleMillis, long fadeMillis) {
		if (visibleMillis < 0L || fadeMillis < 0L) throw new IllegalArgumentException("Help durations must not be negative");
		helpDelayMillis = visibleMillis;
		helpFadeMillis = fadeMillis;
		// Restarting the timer makes the new durations count from the next draw.
		helpStarted = -1L;
	}

	public void setWorldRenderer(@Nullable WorldRenderer renderer) {
		worldRenderer = renderer;
	}

	public void onClientTick(ClientTickEvent.Pre evt) {
		var minecraft = Minecraft.getInstance();
		var player = minecraft.player;
		// The help timer resets under wider conditions than the state below, including a hidden
		// GUI and no wrench, so help that reappears always starts fully opaque.
		if (
				!visible
				|| minecraft.level == null
				|| player == null
				|| minecraft.screen != null
				|| minecraft.options.hideGui
				|| !hasWrench(player)
		) {
			helpStarted = -1L;
		}
		// Opening a screen or losing the level drops a drag without sending an edit.
		if (!visible || minecraft.level == null || player == null || minecraft.screen != null) {
			hovered = null;
			drag = null;
			return;
		}

		if (drag != null) {
			// Losing the wrench mid-drag cancels it silently, unlike releasing the key, which
			// commits.
			if (!hasWrench(player)) {
				drag = null;
				hovered = null;
				return;
			}
			if (!minecraft.options.keyUse.isDown()) {
				finishDrag();
				return;
			}
			// The preview stays at the depth along the look ray where the waypoint was grabbed, so
			// turning the view swings it around the eyes.
			Vec3 preview = player.getEyePosition().add(player.getLookAngle().scale(drag.rayDistance()));
			var route = route(drag.routeId());
			if (route == null) {
				drag = null;
				return;
			}
			// Duplicate and branch modes latch: once set, a flag stays for the rest of the drag,
			// and each mode is only entered while the other is off.
			boolean duplicating = drag.duplicating()
					|| !drag.branching()
					&& player.isShiftKeyDown()
					&& route.policy().canDuplicate(drag.waypointIndex(), route.waypoints().size());
			boolean branching = drag.branching()
					|| Screen.hasAltDown()
					&& !duplicating
					&& route.policy().canBranch(drag.waypointIndex(), route.waypoints().size());
			// A duplicate preview is left unconstrained because it shifts a copy of the whole
			// route; branch and move previews go through the policy's constraint hooks.
			preview = duplicating
					? preview
					: branching ? route.policy().constrainBranch(drag.waypointIndex(), preview) : route.policy().constrain(drag.waypointIndex(), preview);
			drag = new Drag(
					drag.routeId(),
					drag.waypointIndex(),
					drag.rayDistance(),
					drag.original(),
					preview,
					branching,
					duplicating
			);
			// Hover follows the dragged point so the highlight and tooltip track it.
			hovered = Selection.waypoint(drag.routeId(), drag.waypointIndex(), preview, drag.rayDistance());
			return;
		}
		hovered = hasWrench(player) ? pick(player) : null;
	}

	/** Handles click-to-edit before Minecraft performs the held item's normal use action. */
	public void onInteractionKeyMappingTriggered(InputEvent.InteractionKeyMappingTriggered evt) {
		if (!evt.isUseItem() || !visible) return;
		var minecraft = Minecraft.getInstance();
		var player = minecraft.player;
		if (minecraft.level == null || player == null || minecraft.screen != null || !hasWrench(player)) return;

		// Further use triggers while dragging are swallowed so the held item never acts mid-drag.
		if (drag != null) {
			consume(evt);
			return;
		}

		// Falls back to a fresh pick when no tick has set a hover yet.
		var selected = hovered == null ? pick(player) : hovered;
		if (selected == null) return;

		var route = route(selected.routeId());
		if (route == null) return;
		// Duplicate is decided before remove, so with shift removal a shift-click on a duplicable
		// waypoint starts a duplicate drag instead of removing it.
		boolean duplicate = player.isShiftKeyDown()
				&& selected.waypointIndex() >= 0
				&& route.policy().canDuplicate(selected.waypointIndex(), route.waypoints().size());
		// Under the default policy, removal is a shift-click and adding needs sprint held; the two
		// policy flags switch which key each action uses.
		boolean remove = route.policy().removeWithSprint() ? minecraft.options.keySprint.isDown() : player.isShiftKeyDown();
		if (remove && !duplicate && selected.waypointIndex() >= 0 && route.policy().canRemove(selected.waypointIndex(), route.waypoints().size())) {
			sendEdit(selected.routeId(), EditAction.REMOVE, selected.waypointIndex(), selected.position());
			consume(evt);
			return;
		}

		// Adding needs a curve hit, where segmentIndex is set; ADD carries that segment index and
		// the hit point. A curve hit that fails these checks returns below without consuming the
		// click.
		if ((!route.policy().addWithSprint() || minecraft.options.keySprint.isDown())
				&& selected.segmentIndex() >= 0
				&& route.policy().canAdd()) {
			sendEdit(selected.routeId(), EditAction.ADD, selected.segmentIndex(), selected.position());
			consume(evt);
			return;
		}

		if (selected.waypointIndex() < 0) return;
		// Under the default INTERIOR policy a route of 4 points lets only indices 1 and 2 move, so
		// endpoints can only be selected, and only when the policy allows selection; otherwise the
		// click reaches the item.
		if (!route.policy().canMove(selected.waypointIndex(), route.waypoints().size())) {
			if (route.policy().canSelect()) {
				route.policy().onSelect(selected.waypointIndex());
				consume(evt);
			}
			return;
		}

		// Original and preview start equal; if the point never moves before release, finishDrag
		// treats it as a selection click.
		drag = new Drag(
				selected.routeId(),
				selected.waypointIndex(),
				selected.rayDistance(),
				selected.position(),
				selected.position(),
				!duplicate && Screen.hasAltDown()
						&& route.policy().canBranch(selected.waypointIndex(), route.waypoints().size()),
				duplicate
		);
		consume(evt);
	}

	public void onRenderWorld(RenderLevelStageEvent evt) {
		// Draws once per frame, at the after-translucent-blocks stage.
		if (!visible || routes.isEmpty() || evt.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) return;
		// A custom renderer gets every route, including ones with fewer than two waypoints, but no
		// branch or duplicate preview.
		if (worldRenderer != null) {
			worldRenderer.render(evt, routes.stream().map(candidate -> new RenderedRoute(
					candidate.id(),
					renderedSpline(candidate),
					hovered != null && candidate.id().equals(hovered.routeId()) ? hovered.waypointIndex() : -1
			)).toList());
			return;
		}

		var visuals = new ArrayList<WaypointSplineRenderer.RouteVisual>();
		for (var route : routes) {
			// A route with fewer than two waypoints has no curve and is skipped here.
			if (route.waypoints().size() < 2) continue;
			int selectedWaypoint = hovered != null && route.id().equals(hovered.routeId()) ? hovered.waypointIndex() : -1;
			var colors = new ArrayList<Integer>();
			// Per-waypoint colors come from the policy; the default returns null for every index.
			for (int idx = 0; idx < route.waypoints().size(); idx++) {
				colors.add(route.policy().pointColor(idx, route.waypoints().size()));
			}
			visuals.add(new WaypointSplineRenderer.RouteVisual(
					renderedSpline(route),
					CURVE_COLOR,
					WAYPOINT_COLOR,
					ENDPOINT_COLOR,
					SELECTED_COLOR,
					selectedWaypoint,
					colors
			));
			// A branch drag adds a two-point segment from the grabbed waypoint to the preview,
			// with index 1 highlighted and drawn in the policy's branch color.
			if (drag != null && drag.branching() && route.id().equals(drag.routeId())) {
				visuals.add(new WaypointSplineRenderer.RouteVisual(
						WaypointSpline.of(java.util.List.of(drag.original(), drag.preview())),
						CURVE_COLOR,
						WAYPOINT_COLOR,
						ENDPOINT_COLOR,
						SELECTED_COLOR,
						1,
						java.util.List.of(WAYPOINT_COLOR, route.policy().branchColor())
				));
			}
			// A duplicate drag draws the whole route shifted by the drag offset; grabbing at
			// (0,64,0) and dragging to (2,64,1) shifts every waypoint by (2,0,1).
			if (drag != null && drag.duplicating() && route.id().equals(drag.routeId())) {
				Vec3 offset = drag.preview().subtract(drag.original());
				visuals.add(new WaypointSplineRenderer.RouteVisual(
						WaypointSpline.of(route.waypoints().stream().map(point -> point.add(offset)).toList()),
						CURVE_COLOR,
						WAYPOINT_COLOR,
						ENDPOINT_COLOR,
						SELECTED_COLOR,
						drag.waypointIndex(),
						colors
				));
			}
		}

		Camera camera = evt.getCamera();
		MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
		WaypointSplineRenderer.render(evt.getPoseStack(), camera.getPosition(), bufferSource, visuals);
	}

	public void onMouseScrolling(InputEvent.MouseScrollingEvent evt) {
		var mc = Minecraft.getInstance();

		// Scroll is ignored during a drag or when already canceled, and is consumed only if the
		// policy reports that it handled it.
		if (evt.isCanceled() || evt.getScrollDeltaY() == 0.0 || !visible || drag != null || mc.screen != null
				|| mc.player == null || !hasWrench(mc.player)) return;
		var selected = hovered == null ? pick(mc.player) : hovered;
		if (selected == null) return;
		var route = route(selected.routeId());
		if (route != null && route.policy().onRouteScroll(
				selected.waypointIndex(),
				selected.segmentIndex(),
				selected.position(),
				evt.getScrollDeltaY()
		)) evt.setCanceled(true);
	}

	public void onRenderGui(RenderGuiEvent.Post evt) {
		var mc = Minecraft.getInstance();
		if (!visible || mc.options.hideGui || mc.screen != null || mc.player == null || !hasWrench(mc.player)) return;
		GuiGraphics graphics = evt.getGuiGraphics();
		float opacity = helpOpacity(Util.getMillis());
		if (opacity <= 0.0f) return;
		// The current shader color is cloned so its alpha can be scaled by the fade and restored
		// afterwards.
		float[] color = RenderSystem.getShaderColor().clone();
		// Flushing on both sides keeps other batched GUI draws out of the faded color, and the
		// finally block restores the color even if drawing throws.
		graphics.flush();
		graphics.setColor(color[0], color[1], color[2], color[3] * opacity);
		try {
			renderHelp(graphics, mc);
		} finally {
			graphics.flush();
			graphics.setColor(color[0], color[1], color[2], color[3]);
		}
	}

	/**
	 * Full opacity for helpDelayMillis after the first draw, then a linear fade over
	 * helpFadeMillis; with delay 3000 and fade 1000, 3500 ms elapsed gives 0.5. A zero fade hides
	 * the help at once.
	 */
	private float helpOpacity(long now) {
		if (helpStarted < 0L) helpStarted = now;
		long elapsed = Math.max(0L, now - helpStarted);
		if (elapsed <= helpDelayMillis) return 1.0f;
		if (helpFadeMillis == 0L) return 0.0f;
		return Math.max(0.0f, 1.0f - (float) (elapsed - helpDelayMillis) / helpFadeMillis);
	}

	private void renderHelp(GuiGraphics graphics, Minecraft mc) {
		// Text stacks upward from 64 pixels above the bottom edge: entries and their wrapped lines
		// are both walked last to first, so the first entry ends on top. Wrap width is the screen
		// width less 24, never below 80.
		int bottom = graphics.guiHeight() - 64;
		for (int idx = toolbar.size() - 1; idx >= 0; idx--) {
			var wrapped = mc.font.split(toolbar.get(idx), Math.max(80, graphics.guiWidth() - 24));
			for (int line = wrapped.size() - 1; line >= 0; line--) {
				int width = mc.font.width(wrapped.get(line));
				int x = (graphics.guiWidth() - width) / 2;
				bottom -= mc.font.lineHeight + 3;
				graphics.fill(x - 4, bottom - 2, x + width + 4, bottom + mc.font.lineHeight + 1, 0xAA101820);
				graphics.drawString(mc.font, wrapped.get(line), x, bottom, 0xFFE0EDF4, false);
			}
		}

		// The route tooltip sits just right of and below the screen centre and fades with the
		// help.
		if (hovered == null) return;
		var route = route(hovered.routeId());
		if (route == null) return;
		var lines = route.policy().routeTooltip(
				hovered.waypointIndex(),
				route.waypoints().size(),
				hovered.position(),
				drag != null && drag.branching()
		);
		if (lines.isEmpty()) return;
		graphics.renderComponentTooltip(mc.font, lines, graphics.guiWidth() / 2 + 10, graphics.guiHeight() / 2 + 8);
	}

	private void finishDrag() {
		Drag completed = drag;
		// Cleared before sending, so the drag ends even if the sink throws.
		drag = null;
		if (completed == null) return;

		// A move of at most 0.001 blocks (squared distance 1e-6) counts as a click and calls
		// onSelect instead of sending an edit, without checking canSelect.
		if (completed.original().distanceToSqr(completed.preview()) <= 1.0e-6) {
			var route = route(completed.routeId());
			if (route != null) route.policy().onSelect(completed.waypointIndex());
			return;
		}
		// Duplicate takes precedence over branch, then move; each carries the waypoint index and
		// the final preview.
		sendEdit(
				completed.routeId(),
				completed.duplicating() ? EditAction.DUPLICATE : completed.branching() ? EditAction.BRANCH : EditAction.MOVE,
				completed.waypointIndex(),
				completed.preview()
		);
	}

	@Nullable
	private Selection pick(LocalPlayer player) {
		return pick(player.getEyePosition(), player.getLookAngle(), Screen.hasAltDown());
	}

	@Nullable
	public Selection pick(Vec3 origin, Vec3 direction, boolean branchModifier) {
		Selection best = null;
		for (var route : routes) {
			var spline = renderedSpline(route);
			var curve = spline.raycast(origin, direction, PICK_DISTANCE, CURVE_PICK_RADIUS, PICK_SAMPLE_SPACING);
			// A curve replaces a waypoint best only when more than WAYPOINT_PICK_RADIUS nearer, so
			// against a waypoint at 10.0 it must be under 9.55; against a curve best, any nearer
			// hit wins.
			if (curve.found() && (best == null || curve.rayDistance() < best.rayDistance() - (best.waypointIndex() >= 0 ? WAYPOINT_PICK_RADIUS : 0.0))) {
				best = Selection.curve(route.id(), curve.segmentIndex(), curve.position(), curve.rayDistance());
			}

			var waypoint = spline.raycastWaypoint(origin, direction, PICK_DISTANCE, WAYPOINT_PICK_RADIUS);
			if (!waypoint.found()) continue;
			int priority = route.policy().pickPriority(waypoint.waypointIndex(), route.waypoints().size(), branchModifier);
			var branch = best == null ? null : route(best.routeId());
			// A curve best gets the lowest priority, so any waypoint within the margin beats it.
			int branchPriority = branch == null || best.waypointIndex() < 0
					? Integer.MIN_VALUE
					: branch.policy().pickPriority(best.waypointIndex(), branch.waypoints().size(), branchModifier);
			// A waypoint wins if clearly nearer, or within the margin with equal or higher
			// priority; against a best at 10.0 with priority 0, a waypoint at 10.3 with priority 1
			// wins, one at 10.5 does not.
			if (best == null
					|| waypoint.rayDistance() < best.rayDistance() - WAYPOINT_PICK_RADIUS
					|| waypoint.rayDistance() <= best.rayDistance() + WAYPOINT_PICK_RADIUS && priority >= branchPriority) {
				best = Selection.waypoint(route.id(), waypoint.waypointIndex(), waypoint.position(), waypoint.rayDistance());
			}
		}
		return best;
	}

	/**
	 * During a plain move, the preview replaces the dragged point and previewControls runs for
	 * every route with the dragged route's id and index, so it can also alter other routes.
	 */
	private java.util.List<Vec3> renderedControls(Route route) {
		if (drag == null || drag.branching() || drag.duplicating()) return route.waypoints();
		java.util.List<Vec3> controls = new java.util.ArrayList<>(route.waypoints());
		if (
				route.id().equals(drag.routeId())
				&& drag.waypointIndex() >= 0
				&& drag.waypointIndex() < controls.size()
		) {
			controls.set(drag.waypointIndex(), drag.preview());
		}
		return route.policy().previewControls(drag.routeId(), drag.waypointIndex(), drag.preview(), controls);
	}

	/**
	 * The cached spline is reused except during a plain move, when each route's spline is rebuilt
	 * on every call.
	 */
	private WaypointSpline renderedSpline(Route route) {
		if (drag == null || drag.branching() || drag.duplicating()) {
			WaypointSpline spline = splines.get(route.id());
			return spline == null ? WaypointSpline.of(route.waypoints()) : spline;
		}
		return WaypointSpline.of(renderedControls(route));
	}

	@Nullable
	private Route route(UUID routeId) {
		// Linear search; with duplicate ids the first route wins.
		return routes.stream().filter(route -> route.id().equals(routeId)).findFirst().orElse(null);
	}

	private void sendEdit(UUID routeId, EditAction action, int index, Vec3 position) {
		edits.edit(routeId, action, index, position);
	}

	/**
	 * Cancels the vanilla use action and its hand swing.
	 */
	private static void consume(InputEvent.InteractionKeyMappingTriggered evt) {
		evt.setSwingHand(false);
		evt.setCanceled(true);
	}

	private static boolean hasWrench(LocalPlayer player) {
		return player.getMainHandItem().is(Tags.Items.TOOLS_WRENCH)
			|| player.getOffhandItem().is(Tags.Items.TOOLS_WRENCH);
	}

	/** @param segmentIndex Zero-based curve segment, or -1 for a waypoint hit. */
	public record Selection(UUID routeId, int segmentIndex, int waypointIndex, Vec3 position, double rayDistance) {
		/**
		 * Built through these factories, exactly one of segmentIndex and waypointIndex is set; the
		 * other is -1.
		 */
		private static Selection curve(UUID routeId, int segmentIndex, Vec3 position, double rayDistance) {
			return new Selection(routeId, segmentIndex, -1, position, rayDistance);
		}

		private static Selection waypoint(UUID routeId, int waypointIndex, Vec3 position, double rayDistance) {
			return new Selection(routeId, -1, waypointIndex, position, rayDistance);
		}
	}

	/**
	 * Snapshot replaced each tick; rayDistance fixes the grab depth and original is the waypoint's
	 * position at grab time.
	 */
	private record Drag(
			UUID routeId,
			int waypointIndex,
			double rayDistance,
			Vec3 original,
			Vec3 preview,
			boolean branching,
			boolean duplicating
	) {
	}

	@FunctionalInterface
	public interface EditSink {
		/**
		 * index is a segment index for ADD and a waypoint index for every other action; position
		 * is the curve hit, the removed waypoint or the final preview.
		 */
		void edit(UUID routeId, EditAction action, int index, Vec3 position);
	}

	public enum EditAction { ADD, MOVE, REMOVE, BRANCH, DUPLICATE }

	/** Customizes one route's editing affordances and live preview. */
	public interface EditPolicy {
		/**
		 * All defaults: only interior waypoints move or are removed, adding needs sprint, and
		 * there is no duplicate, branch or select.
		 */
		EditPolicy INTERIOR = new EditPolicy() {};

		default boolean canMove(int index, int size) { return index > 0 && index < size - 1; }
		default boolean canRemove(int index, int size) { return index > 0 && index < size - 1; }
		default boolean canAdd() { return true; }
		default boolean addWithSprint() { return true; }
		default boolean removeWithSprint() { return false; }
		default boolean canDuplicate(int index, int size) { return false; }
		default boolean canSelect() { return false; }
		default void onSelect(int index) {}
		default Vec3 constrain(int index, Vec3 requested) { return requested; }
		default boolean canBranch(int index, int size) { return false; }
		default int pickPriority(int index, int size, boolean branching) { return 0; }
		default Vec3 constrainBranch(int index, Vec3 requested) { return constrain(index, requested); }
		default int branchColor() { return ENDPOINT_COLOR; }
		default java.util.List<Vec3> previewControls(UUID routeId, int index, Vec3 position, java.util.List<Vec3> controls) { return controls; }
		default Integer pointColor(int index, int size) { return null; }
		default boolean onScroll(int index, double delta) { return false; }
		/**
		 * Curve scrolls, where waypointIndex is -1, are ignored by default.
		 */
		default boolean onRouteScroll(int waypointIndex, int segmentIndex, Vec3 position, double delta) {
			return waypointIndex >= 0 && onScroll(waypointIndex, delta);
		}
		default java.util.List<Component> tooltip(int index, int size, Vec3 position, boolean branching) { return java.util.List.of(); }
		default java.util.List<Component> routeTooltip(int waypointIndex, int size, Vec3 position, boolean branching) {
			return waypointIndex < 0 ? java.util.List.of() : tooltip(waypointIndex, size, position, branching);
		}
	}

	/** A waypoint route and the policy its edits must satisfy. */
	public record Route(UUID id, java.util.List<Vec3> waypoints, EditPolicy policy) {
		/**
		 * List.copyOf rejects null lists and null points; a null policy becomes INTERIOR.
		 */
		public Route {
			waypoints = java.util.List.copyOf(waypoints);
			policy = policy == null ? EditPolicy.INTERIOR : policy;
		}
	}

	/**
	 * The spline includes any move preview; selectedWaypoint is the hovered index or -1.
	 */
	public record RenderedRoute(UUID id, WaypointSpline spline, int selectedWaypoint) {}

	@FunctionalInterface
	public interface WorldRenderer {
		void render(RenderLevelStageEvent evt, java.util.List<RenderedRoute> routes);
	}
}
