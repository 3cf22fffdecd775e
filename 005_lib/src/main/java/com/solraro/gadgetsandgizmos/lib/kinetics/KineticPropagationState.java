/*
 * Captures a kinetic node's theoretical speed, network id, source position and virtual slot as a
 * value record, so two captures can be compared for equality.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.solraro.gadgetsandgizmos.lib.virtualkinetics.VirtualKineticPos;
import com.solraro.gadgetsandgizmos.lib.virtualkinetics.VirtualKineticSourceLink;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** Snapshot of a kinetic node's speed bits, network, source position and virtual slot. */
public record KineticPropagationState(int speed, @Nullable Long network, @Nullable BlockPos source, int slot) {
	/**
	 * Normalizes to an immutable position even when callers pass a mutable one.
	 */
	public KineticPropagationState {
		// Keep an immutable copy of the source position.
		source = source == null ? null : source.immutable();
	}

	public static KineticPropagationState capture(KineticBlockEntity node) {
		// A virtual source position overrides the slot reported by a virtual source link.
		int slot = node instanceof VirtualKineticSourceLink link ? link.ct$getConnectedVirtualKineticSlot() : -1;
		if (node.source instanceof VirtualKineticPos pos) slot = pos.ct$getVirtualSlot();
		// Speed is stored as float bits, so equality is bitwise: 0.0 and -0.0 differ and NaN
		// equals itself.
		return new KineticPropagationState(Float.floatToIntBits(node.getTheoreticalSpeed()), node.network,
				node.source == null ? null : node.source.immutable(), slot);
	}

	public @Nullable Long network() { return network; }
	public @Nullable BlockPos source() { return source; }
}
