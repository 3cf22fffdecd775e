// Stand-in for Steam 'n' Rails: the conductor mob, written from this project's calls; not the real API.
package com.railwayteam.railways.content.conductor;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class ConductorEntity extends PathfinderMob {
    public ConductorEntity(Level level) {
        super(level);
    }
}
