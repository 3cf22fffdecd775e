/*
 * Models a docking approach as a ray from a tip point along a unit facing, with a length clamped
 * to 1..MAX_DISTANCE, and relates it to a spline path network. constrain projects a position onto
 * the ray, and contains tests whether a point lies within tolerance of that projection.
 * intersections finds where network segments touch the ray; followLanes uses those contacts to
 * shorten the ray, and bind turns them into network nodes tagged with their axis index.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record DockingApproachAxis(Vec3 tip, Vec3 facing, double distance) {
	public static final double MAX_DISTANCE = 64;
	public static final double INTERSECTION_TOLERANCE = 0.05;

	public DockingApproachAxis {
		facing = facing.normalize();
		// A non-finite distance falls back to 10; otherwise it is clamped, so 100 becomes 64 and
		// 0.3 becomes 1.
		distance = Double.isFinite(distance) ? Math.max(1, Math.min(MAX_DISTANCE, distance)) : 10;
	}

	public Vec3 endpoint() {
		return tip.add(facing.scale(distance));
	}

	public Vec3 constrain(Vec3 position) {
		// The projection onto facing is clamped to [1, distance], so a point projecting to -3 on
		// an axis of length 10 maps to tip plus one facing unit.
		return tip.add(facing.scale(Math.max(1, Math.min(distance, position.subtract(tip).dot(facing)))));
	}

	public boolean contains(Vec3 position) {
		return position.distanceTo(constrain(position)) <= INTERSECTION_TOLERANCE;
	}

	public DockingApproachAxis followLanes(SplinePathNetwork network) {
		var full = new DockingApproachAxis(tip, facing, MAX_DISTANCE);
		var intersections = full.intersections(network);

		// Paths are scanned from last to first, and the first one reaching at least 1 along the
		// axis sets the length, so later-listed paths take priority.
		for (var candidate = network.paths().size() - 1; candidate >= 0; candidate--) {
			var path = network.paths().get(candidate);
			// Starts from the farthest intersection this path has along the axis, or 0 if it has
			// none.
			var current = intersections.stream()
					.filter(i -> i.pathId().equals(path.id()))
					.mapToDouble(i -> i.position().subtract(tip).dot(facing))
					.max()
					.orElse(0);

			for (var node : path.nodes()) {
				var position = network.node(node).position();
				if (full.contains(position))
					current = Math.max(current, position.subtract(tip).dot(facing));
			}

			if (current >= 1)
				return new DockingApproachAxis(tip, facing, current);
		}
		// No path reached the minimum, so the axis collapses to length 1.
		return new DockingApproachAxis(tip, facing, 1);
	}

	public List<SplinePathNetwork.Snap> intersections(SplinePathNetwork network) {
		var result = new ArrayList<SplinePathNetwork.Snap>();

		for (var path : network.paths()) {
			var worldSpline = network.spline(path.id());
			for (int i = 0; i < worldSpline.segments().size(); i++) {
				var segment = worldSpline.segments().get(i);
				// A segment whose ends and midpoint all lie on the axis is recorded once at its
				// start node, without sampling.
				if (contains(segment.start()) && contains(segment.end()) && contains(segment.pointAtFraction(0.5))) {
					result.add(new SplinePathNetwork.Snap(path.id(), i, segment.start(), path.nodes().get(i)));
					continue;
				}

				// About four samples per unit of length, clamped to 8..1024; a segment of length 5
				// gets 20 samples.
				var samples = Math.max(8, Math.min(1024, (int) Math.ceil(segment.length() * 4)));
				var bestIndex = 0;
				var bestCost = Double.MAX_VALUE;
				for (var sample = 0; sample <= samples; sample++) {
					var position = segment.pointAtFraction(sample / (double) samples);
					var cost = position.distanceToSqr(constrain(position));
					if (cost < bestCost) {
						bestCost = cost;
						bestIndex = sample;
					}
				}

				// Refine the closest sample with a ternary search between its neighbours
				var lower = Math.max(0, (bestIndex - 1) / (double) samples);
				var upper = Math.min(1, (bestIndex + 1) / (double) samples);
				// Each step keeps two thirds of the bracket, assuming the distance has a single
				// minimum inside it.
				for (var step = 0; step < 32; step++) {
					var a = (lower * 2 + upper) / 3;
					var b = (lower + upper * 2) / 3;
					var pa = segment.pointAtFraction(a);
					var pb = segment.pointAtFraction(b);
					if (pa.distanceToSqr(constrain(pa)) < pb.distanceToSqr(constrain(pb)))
						upper = b;
					else
						lower = a;
				}

				var position = segment.pointAtFraction((lower + upper) * 0.5);
				if (contains(position)) {
					var exact = constrain(position);
					var nodeId = (UUID) null;
					// A hit within tolerance of a segment end reuses that node and its exact
					// position, so bind inserts no new node there.
					if (segment.start().distanceTo(exact) <= INTERSECTION_TOLERANCE) {
						nodeId = path.nodes().get(i);
						exact = network.node(nodeId).position();
					} else if (segment.end().distanceTo(exact) <= INTERSECTION_TOLERANCE) {
						nodeId = path.nodes().get(i + 1);
						exact = network.node(nodeId).position();
					}

					var point = exact;
					// Drops hits within 0.1 of an earlier one on the same path, such as a shared
					// endpoint reached from adjacent segments.
					if (!result.stream().anyMatch(existing -> existing.pathId().equals(path.id()) && existing.position().distanceTo(point) < 0.1))
						result.add(new SplinePathNetwork.Snap(path.id(), i, exact, nodeId));
				}
			}
		}

		return List.copyOf(result);
	}

	/**
	 * locks maps each node id to the index of the axis that claimed it in bind.
	 */
	public record BoundNetwork(SplinePathNetwork network, Map<UUID, Integer> locks) {
		public BoundNetwork {
			locks = Map.copyOf(locks);
		}
	}

	public static BoundNetwork bind(SplinePathNetwork network, List<DockingApproachAxis> axes) {
		var nodes = new LinkedHashMap<UUID, Integer>();
		for (int axis = 0; axis < axes.size(); axis++) {
			var snaps = new ArrayList<>(axes.get(axis).intersections(network));
			// Higher segment indices are handled first on each path, so inserting a node does not
			// shift the segment indices of snaps still waiting.
			snaps.sort(Comparator.comparing(SplinePathNetwork.Snap::pathId)
					.thenComparing(Comparator.comparingInt(SplinePathNetwork.Snap::segment).reversed()));

			for (var snap : snaps) {
				var nodeId = snap.nodeId();
				if (nodeId == null) {
					var before = network;
					network = network.insert(snap.pathId(), snap.segment(), snap.position());
					// An unchanged network means nothing was inserted, so this snap gets no node.
					if (network == before)
						continue;
					nodeId = network.paths().stream()
							.filter(path -> path.id().equals(snap.pathId()))
							.findFirst()
							.orElseThrow()
							.nodes()
							.get(snap.segment() + 1);
				}
				// putIfAbsent keeps the lowest axis index for a node reached by several axes.
				nodes.putIfAbsent(nodeId, axis);
			}
		}
		return new BoundNetwork(network, nodes);
	}
}
