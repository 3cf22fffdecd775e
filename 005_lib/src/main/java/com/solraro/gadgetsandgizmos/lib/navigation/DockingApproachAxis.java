/*
 * A straight shaft from a dock tip along a normalized facing, with its length clamped to 1..256
 * (non-finite lengths become 10). The shaft projects and clamps points onto itself and tests boxes
 * and points against it. intersections finds where network splines meet the shaft; followLanes
 * uses these crossings to trim the shaft to the farthest lane contact, and bind inserts the
 * crossings into the network as nodes and records which axis reached each node first.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A bounded fixed-heading shaft starting at a dock tip.
public record DockingApproachAxis(Vec3 tip, Vec3 facing, double distance) {
	public static final double MAX_DISTANCE = 256.0;
	public static final double INTERSECTION_TOLERANCE = 0.05;

	public DockingApproachAxis {
		facing = facing.normalize();
		distance = Double.isFinite(distance)
				? Math.max(1.0, Math.min(MAX_DISTANCE, distance))
				: 10.0;
	}

	public Vec3 endpoint() { return this.tip.add(this.facing.scale(this.distance)); }

	/**
	 * Projects onto the unbounded line. closestPoint clamps to 0..distance, and constrain clamps
	 * to 1..distance.
	 */
	public Vec3 project(final Vec3 position) {
		return this.tip.add(this.facing.scale(position.subtract(this.tip).dot(this.facing)));
	}

	public Vec3 closestPoint(final Vec3 position) {
		final double parameter = Math.clamp(position.subtract(this.tip).dot(this.facing), 0.0, this.distance);
		return this.tip.add(this.facing.scale(parameter));
	}

	/// Whether the given box, slightly inflated, touches any part of this shaft.
	/// This tests the box against the full segment from tip to endpoint rather
	/// than using [#contains].
	public boolean overlaps(final AABB bounds) {
		if (bounds == null)
			return false;
		final AABB contact = bounds.inflate(INTERSECTION_TOLERANCE);
		return contact.contains(this.tip) || contact.contains(this.endpoint())
				|| contact.clip(this.tip, this.endpoint()).isPresent();
	}

	/// Whether any box, inflated by the clearance, intrudes into the shaft.
	/// A zero margin detects physical contact; a positive margin keeps extra
	/// distance from the shaft.
	public boolean overlapsHull(final Iterable<AABB> bounds, final double clearance) {
		// A null box list, a non-finite clearance or a negative clearance reports no intrusion.
		if (bounds == null || !Double.isFinite(clearance) || clearance < 0.0)
			return false;
		for (final AABB box : bounds)
			if (box != null && this.overlaps(box.inflate(clearance)))
				return true;
		return false;
	}

	public Vec3 constrain(final Vec3 position) {
		// The lower bound of 1 means contains rejects the first unit of the shaft: the tip itself
		// lies 1.0 from its constrained point, well beyond the 0.05 tolerance.
		final double parameter = Math.max(1.0, Math.min(this.distance, position.subtract(this.tip).dot(this.facing)));
		return this.tip.add(this.facing.scale(parameter));
	}

	public boolean contains(final Vec3 position) {
		return position.distanceTo(this.constrain(position)) <= INTERSECTION_TOLERANCE;
	}

	/// Follows every lane inside this shaft and ends at the farthest crossing
	/// or node lying on it.
	public DockingApproachAxis followLanes(final SplinePathNetwork network) {
		// Probes the full 256 units, so lanes beyond the current length can lengthen the shaft.
		// With no crossing and no contained node, the result has length 1.
		final DockingApproachAxis probe = new DockingApproachAxis(this.tip, this.facing, MAX_DISTANCE);
		final List<SplinePathNetwork.Snap> crossings = probe.intersections(network);
		double furthest = 0.0;
		for (int index = network.paths().size() - 1; index >= 0; index--) {
			final SplinePathNetwork.Path path = network.paths().get(index);
			double distance = crossings.stream()
					.filter(crossing -> crossing.pathId().equals(path.id()))
					.mapToDouble(crossing -> crossing.position().subtract(this.tip).dot(this.facing))
					.max().orElse(0.0);
			for (final UUID id : path.nodes()) {
				final Vec3 position = network.node(id).position();
				if (probe.contains(position))
					distance = Math.max(distance, position.subtract(this.tip).dot(this.facing));
			}
			furthest = Math.max(furthest, distance);
		}
		return new DockingApproachAxis(this.tip, this.facing, Math.max(1.0, furthest));
	}

	/// Returns the spline intersections that lie on this shaft.
	///
	/// Non-linear lanes can touch a straight ray without crossing it. Grid
	/// sampling followed by ternary refinement localizes each minimum of the
	/// distance to the shaft, and the contact test prevents a false crossing
	/// from being reported.
	public List<SplinePathNetwork.Snap> intersections(final SplinePathNetwork network) {
		final List<SplinePathNetwork.Snap> result = new ArrayList<>();
		for (final SplinePathNetwork.Path path : network.paths()) {
			final WaypointSpline spline = network.spline(path.id());
			// A segment whose start, end and midpoint all lie on the shaft is reported once, at
			// its start node, without sampling.
			for (int segmentIndex = 0; segmentIndex < spline.segments().size(); segmentIndex++) {
				final WaypointSpline.Segment segment = spline.segments().get(segmentIndex);
				if (this.contains(segment.start()) && this.contains(segment.end()) && this.contains(segment.pointAtFraction(0.5))) {
					final UUID node = path.nodes().get(segmentIndex);
					result.add(new SplinePathNetwork.Snap(path.id(), segmentIndex, segment.start(), node));
					continue;
				}
				// About four samples per unit of length, clamped to 8..1024; for example, a
				// 10-unit segment gets 40 samples.
				final int samples = Math.max(8, Math.min(1024, (int) Math.ceil(segment.length() * 4.0)));
				double bestDistance = Double.MAX_VALUE;
				int bestSample = 0;
				for (int sample = 0; sample <= samples; sample++) {
					final Vec3 position = segment.pointAtFraction((double) sample / samples);
					final double distance = position.distanceToSqr(this.constrain(position));
					if (distance < bestDistance) {
						bestDistance = distance;
						bestSample = sample;
					}
				}
				// Brackets the best sample by one step on each side. Then 32 ternary rounds each
				// keep two thirds of the bracket, which leaves about 2.3e-6 of it.
				double low = Math.max(0.0, (double) (bestSample - 1) / samples);
				double high = Math.min(1.0, (double) (bestSample + 1) / samples);
				for (int round = 0; round < 32; round++) {
					final double firstProgress = (low * 2.0 + high) / 3.0;
					final double secondProgress = (low + high * 2.0) / 3.0;
					final Vec3 first = segment.pointAtFraction(firstProgress);
					final Vec3 second = segment.pointAtFraction(secondProgress);
					if (first.distanceToSqr(this.constrain(first)) < second.distanceToSqr(this.constrain(second)))
						high = secondProgress;
					else
						low = firstProgress;
				}
				final Vec3 position = segment.pointAtFraction((low + high) * 0.5);
				// Only a true contact counts. A crossing within tolerance of a segment end snaps
				// to that node's exact position and id, so bind can reuse the node instead of
				// inserting a new one.
				if (this.contains(position)) {
					Vec3 crossing = this.constrain(position);
					UUID id = null;
					if (segment.start().distanceTo(crossing) <= INTERSECTION_TOLERANCE) {
						id = path.nodes().get(segmentIndex);
						crossing = network.node(id).position();
					} else if (segment.end().distanceTo(crossing) <= INTERSECTION_TOLERANCE) {
						id = path.nodes().get(segmentIndex + 1);
						crossing = network.node(id).position();
					}
					final Vec3 registeredCrossing = crossing;
					// Stops a crossing on a node shared by two consecutive segments from being
					// reported twice for the same path.
					if (result.stream().anyMatch(previous -> previous.pathId().equals(path.id())
							&& previous.position().distanceTo(registeredCrossing) < 0.1))
						continue;
					result.add(new SplinePathNetwork.Snap(path.id(), segmentIndex, crossing, id));
				}
			}
		}
		return List.copyOf(result);
	}

	public record BoundNetwork(SplinePathNetwork network, Map<UUID, Integer> locks) {
		public BoundNetwork { locks = Map.copyOf(locks); }
	}

	/// Inserts all lane crossings as nodes, then maps each distinct crossing
	/// node to the index of the first axis that reached it.
	public static BoundNetwork bind(final SplinePathNetwork network, final List<DockingApproachAxis> axes) {
		// Each axis searches the network as updated by the axes before it, so crossings already
		// inserted come back as existing nodes.
		var current = network;
		final Map<UUID, Integer> locks = new LinkedHashMap<>();
		for (int axisIndex = 0; axisIndex < axes.size(); axisIndex++) {
			final DockingApproachAxis axis = axes.get(axisIndex);
			final ArrayList<SplinePathNetwork.Snap> crossings = new ArrayList<>(axis.intersections(current));
			// Descending segment order within a path means each insert splits a later segment
			// first, which keeps the segment indices of the remaining crossings valid.
			crossings.sort(Comparator.comparing(SplinePathNetwork.Snap::pathId)
					.thenComparing(Comparator.comparingInt(SplinePathNetwork.Snap::segment).reversed()));
			for (final SplinePathNetwork.Snap crossing : crossings) {
				UUID node = crossing.nodeId();
				if (node == null) {
					final SplinePathNetwork updated = current.insert(crossing.pathId(), crossing.segment(), crossing.position());
					// An insert that leaves the network unchanged produced no node to lock.
					if (updated == current)
						continue;
					current = updated;
					final SplinePathNetwork.Path path = current.paths().stream()
							.filter(candidate -> candidate.id().equals(crossing.pathId())).findFirst().orElseThrow();
					// Splitting the segment places the new node right after the segment's start
					// node.
					node = path.nodes().get(crossing.segment() + 1);
				}
				// The first axis that reaches a node keeps it; later axes crossing the same node
				// do not replace it.
				locks.putIfAbsent(node, axisIndex);
			}
		}
		return new BoundNetwork(current, locks);
	}
}
