/*
 * Gathers the virtual kinetic parents of every block entity reachable from the given starts,
 * walking the connections reported by KineticGraphHelper breadth-first and stopping at a node
 * limit.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import com.solraro.gadgetsandgizmos.lib.kinetics.KineticGraphHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/** Collects virtual kinetic parents reachable through connected kinetic neighbours. */
public final class VirtualKineticGraph {
	private VirtualKineticGraph() {
	}

	/** Breadth-first search from the starts, stopping once more than nodeLimit nodes were visited. */
	public static Set<KineticBlockEntity> connectedHosts(Collection<? extends KineticBlockEntity> starts, int nodeLimit) {
		// Visited nodes are compared by reference, so two distinct block entities that are equal
		// by equals are still both walked.
		Set<KineticBlockEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// Parents are removed as duplicates by equality and come back in the order they were first
		// found.
		Set<KineticBlockEntity> hosts = new LinkedHashSet<>();
		ArrayDeque<KineticBlockEntity> frontier = new ArrayDeque<>();
		for (KineticBlockEntity start : starts) {
			if (start != null && visited.add(start)) frontier.add(start);
		}
		// The limit counts every node added to visited, including queued ones that were never
		// processed. For example, with a nodeLimit of 0 and one start, visited already holds 1, so
		// the loop never runs and the result is empty.
		while (!frontier.isEmpty() && visited.size() <= nodeLimit) {
			KineticBlockEntity current = frontier.removeFirst();
			if (current instanceof VirtualKineticBlockEntity virtual && virtual.ct$getVirtualKineticParent() != null) {
				hosts.add(virtual.ct$getVirtualKineticParent());
			}
			for (KineticBlockEntity neighbor : KineticGraphHelper.getConnectedNeighbours(current)) {
				// Removed neighbours are never queued, so the walk does not cross block entities
				// that are no longer in the world.
				if (neighbor != null && !neighbor.isRemoved() && visited.add(neighbor)) frontier.add(neighbor);
			}
		}
		return hosts;
	}
}
