// Stand-in for Sable: the physics of one level's sub-levels, written from this project's calls; not the real API.
package dev.ryanhcode.sable.physics;

import net.minecraft.server.level.ServerLevel;

/** Plain: it simulates nothing. */
public class SubLevelPhysicsSystem {
    private final ServerLevel level;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
