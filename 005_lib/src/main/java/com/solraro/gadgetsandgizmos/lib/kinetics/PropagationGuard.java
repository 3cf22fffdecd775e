/*
 * Prevents re-entrant runs of the same action on one thread by tracking, per node identity, which
 * states are currently running.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Per-thread guard that skips an action already running for the same node (by identity) and state. */
public final class PropagationGuard<N, S> {
	private final ThreadLocal<Map<N, Set<S>>> active = ThreadLocal.withInitial(IdentityHashMap::new);

	public boolean run(N node, S state, Runnable action) {
		Map<N, Set<S>> nodes = active.get();
		Set<S> states = nodes.computeIfAbsent(node, ignored -> new HashSet<>());
		// A nested call with an equal state returns false without running; a different state for
		// the same node still runs.
		if (!states.add(state)) return false;
		try {
			action.run();
			return true;
		} finally {
			states.remove(state);
			if (states.isEmpty()) nodes.remove(node);
			if (nodes.isEmpty()) active.remove();
		}
	}
}
