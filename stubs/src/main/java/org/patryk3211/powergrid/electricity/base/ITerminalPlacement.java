// Stand-in for PowerGrid: where a wire terminal of a block sits, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.base;

import net.minecraft.world.phys.Vec3;

public interface ITerminalPlacement {
    /** Whether a block-relative position is on this terminal. */
    boolean check(Vec3 pos);

    /** The terminal's block-relative position. */
    Vec3 getOrigin();
}
