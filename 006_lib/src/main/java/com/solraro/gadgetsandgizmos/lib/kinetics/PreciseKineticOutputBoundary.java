package com.solraro.gadgetsandgizmos.lib.kinetics;

/**
 * Marks a kinetic block whose output side carries an angle of its own (kept by the block itself,
 * such as a sequenced gearshift's counted turn) rather than the angle its network would give.
 */
public interface PreciseKineticOutputBoundary {
}
