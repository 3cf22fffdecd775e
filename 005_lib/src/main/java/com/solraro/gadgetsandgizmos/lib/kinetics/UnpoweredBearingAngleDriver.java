/*
 * Turns an idle mechanical bearing's contraption to a given angle without kinetic input.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

/** Sets the angle of an unpowered mechanical bearing directly. */
public final class UnpoweredBearingAngleDriver {
	private UnpoweredBearingAngleDriver() {}

	/** Server side only; assembles the bearing if needed and does nothing while it has or generates speed. */
	public static boolean apply(KineticBlockEntity target, float angleDegrees) {
		if (!(target instanceof MechanicalBearingBlockEntity bearing) || !Float.isFinite(angleDegrees)
				|| bearing.getLevel() == null || bearing.getLevel().isClientSide
				|| bearing.getSpeed() != 0 || bearing.getGeneratedSpeed() != 0) return false;
		// Assembles first so that a contraption exists to rotate.
		if (!bearing.isRunning()) bearing.assemble();
		bearing.setAngle(angleDegrees);
		// After a failed assembly there is no contraption, so only the bearing's angle is set, and
		// the method still returns true.
		ControlledContraptionEntity contraption = bearing.getMovedContraption();
		if (contraption != null) contraption.setAngle(angleDegrees);
		return true;
	}
}
