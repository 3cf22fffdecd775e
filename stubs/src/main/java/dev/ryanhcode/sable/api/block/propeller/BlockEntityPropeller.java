// Stand-in for Sable: a block entity that pushes its sub-level like a propeller, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.block.propeller;

public interface BlockEntityPropeller {
    /** The thrust (newtons) after scaling. */
    double getScaledThrust();

    /** The air moved through it. */
    double getAirflow();

    /** The air pressure where it stands. */
    double getCurrentAirPressure();
}
