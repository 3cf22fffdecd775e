// Stand-in for Minecraft: a mob that finds paths, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(Level level) {
        super(level);
    }
}
