/*
 * Memoizes two queries that the renderer makes against a GraphWireRouteCache: the list of wires
 * near the viewport and the last hit test. Both caches are keyed on the route cache's identity and
 * revision, so any route change forces fresh results. The Long.MIN_VALUE and NaN starting values
 * make the first call to each always miss.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Caches the visible wire list and the last pick query against a route cache. */
public final class GraphWireRenderPlan {
	private long routes = Long.MIN_VALUE, colors = Long.MIN_VALUE;
	private GraphWireRouteCache source, pickSource;
	private double zoom, width;
	private GraphWireGeometry.Bounds coverage;
	private List<String> wires = List.of();
	private long pickRoutes = Long.MIN_VALUE, pickEligibility = Long.MIN_VALUE;
	private double pickX = Double.NaN, pickY, pickRadius;
	private String picked;

	/** Returns the prepared wires in authored wire order. */
	public List<String> wires() {
		return wires;
	}

	/// Returns the top-most pickable route, caching the query well enough
	/// for hover and click to share a result.
	@Nullable
	public String pick(
			final GraphWireRouteCache cache,
			final double x,
			final double y,
			final double radius,
			final long eligibility,
			final Predicate<String> eligible) {
		// The eligibility stamp stands in for the predicate, which is never compared, so callers
		// must change the stamp whenever eligibility can change.
		if (pickSource == cache
				&& pickRoutes == cache.revision()
				&& pickEligibility == eligibility
				&& pickX == x
				&& pickY == y
				&& pickRadius == radius) {
			return picked;
		}
		picked = cache.pick(x, y, radius, eligible);
		pickSource = cache;
		pickRoutes = cache.revision();
		pickEligibility = eligibility;
		pickX = x;
		pickY = y;
		pickRadius = radius;
		return picked;
	}

	/** Rebuilds only when visible wire membership can actually change. */
	public boolean prepare(
			final GraphWireRouteCache cache,
			final GraphViewport viewport,
			final GraphWireGeometry.Bounds canvas,
			final double width,
			final long colors) {
		// The canvas corners are converted to graph space and widened by the stroke width plus
		// two, divided by zoom, so wires whose stroke only just reaches the edge still count.
		final var visible = new GraphWireGeometry.Bounds(
				viewport.graphX(canvas.left()),
				viewport.graphY(canvas.top()),
				viewport.graphX(canvas.right()),
				viewport.graphY(canvas.bottom())).inflated((width + 2.0) / viewport.zoom());
		if (source == cache
				&& routes == cache.revision()
				&& this.colors == colors
				&& zoom == viewport.zoom()
				&& this.width == width
				&& coverage != null
				&& visible.left() >= coverage.left()
				&& visible.top() >= coverage.top()
				&& visible.right() <= coverage.right()
				&& visible.bottom() <= coverage.bottom()) {
			return false;
		}
		// For example, at zoom 2 with a 400 by 300 visible area, the padding is max(32, 100) =
		// 100, so small pans stay inside the coverage and prepare returns false.
		final double padding = Math.max(
				64.0 / viewport.zoom(),
				Math.max(visible.right() - visible.left(),
						visible.bottom() - visible.top()) * 0.25);
		coverage = visible.inflated(padding);
		wires = cache.visible(coverage);
		source = cache;
		routes = cache.revision();
		this.colors = colors;
		zoom = viewport.zoom();
		this.width = width;
		return true;
	}

	/**
	 * pickY, pickRadius and the zoom and width fields are left as they are, since a null coverage
	 * and a NaN pickX already force both caches to miss.
	 */
	public void clear() {
		routes = Long.MIN_VALUE;
		colors = Long.MIN_VALUE;
		coverage = null;
		wires = List.of();
		pickRoutes = Long.MIN_VALUE;
		pickX = Double.NaN;
		picked = null;
		source = null;
		pickSource = null;
	}
}
