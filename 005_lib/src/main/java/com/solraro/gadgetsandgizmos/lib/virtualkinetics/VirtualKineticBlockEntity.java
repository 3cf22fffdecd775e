/*
 * Lets a kinetic block entity expose the virtual parent it is backed by, its slot within that
 * parent, its rotation configuration, and whether it absorbs kinetic conflicts.
 */
package com.solraro.gadgetsandgizmos.lib.virtualkinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.jetbrains.annotations.Nullable;

/** Implemented by kinetic block entities that are backed by a virtual kinetic parent. */
public interface VirtualKineticBlockEntity {
	@Nullable KineticBlockEntity ct$getVirtualKineticParent();

	int ct$getVirtualKineticSlot();

	IRotate ct$getVirtualKineticRotationConfiguration();

	/** Whether this block entity absorbs a kinetic conflict; false by default. */
	default boolean ct$absorbKineticConflict() {
		return false;
	}
}
