// Stand-in for Minecraft: the tick rate and freezing of a level, written from this project's calls; not the real API.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    private boolean frozen;

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isEntityFrozen(Entity entity) {
        return frozen;
    }
}
