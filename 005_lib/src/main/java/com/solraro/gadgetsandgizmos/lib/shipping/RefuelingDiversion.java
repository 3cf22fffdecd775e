/*
 * Saves a command while a vessel is sent away to refuel and hands it back when the diversion ends;
 * a non-null saved command is what makes a diversion active. start records command and dock, then
 * asks the host to begin and undoes both on refusal. tick returns the command once the host is
 * docked and ready, or once it is neither docked nor pending, clearing state either way; cancel
 * notifies the host only while active.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.Objects;
import java.util.Optional;

/**
 * Owns the interrupt/replay frame of a refueling diversion: the saved command is kept while the
 * vessel is diverted to a dock and handed back once the diversion ends.
 */
public final class RefuelingDiversion<C, D> {
	private C command;
	private D dock;

	public boolean active() {
		return command != null;
	}

	public C command() {
		return command;
	}

	public void update(C command) {
		// Replaces the saved command only while active, so it can never start a diversion.
		if (active()) {
			this.command = Objects.requireNonNull(command);
		}
	}

	public boolean start(C command, D dock, Host<C, D> host) {
		Objects.requireNonNull(command);
		Objects.requireNonNull(dock);
		if (active()) {
			return false;
		}
		this.command = command;
		this.dock = dock;
		// Fields are set before the host starts and cleared again on refusal, leaving active()
		// false.
		if (!host.start(dock)) {
			this.command = null;
			this.dock = null;
			return false;
		}
		return true;
	}

	/** Returns the command to restore once docked and ready, or once the diversion is no longer pending. */
	public Optional<C> tick(Host<C, D> host) {
		if (!active()) {
			return Optional.empty();
		}
		if (host.docked()) {
			// Replenishes on every docked tick, including ticks where the command is not yet
			// ready.
			host.replenish(dock);
			if (!host.ready(command)) {
				return Optional.empty();
			}
		} else if (host.pending()) {
			return Optional.empty();
		}
		C resume = command;
		command = null;
		dock = null;
		return Optional.of(resume);
	}

	public void cancel(Host<C, D> host) {
		if (active()) {
			host.cancel();
		}
		command = null;
		dock = null;
	}

	public interface Host<C, D> {
		boolean start(D dock);

		boolean pending();

		boolean docked();

		void replenish(D dock);

		boolean ready(C command);

		void cancel();
	}
}
