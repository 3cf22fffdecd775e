// Stand-in for Minecraft: a goal that walks a mob to a block it finds, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public abstract class MoveToBlockGoal {
    protected final PathfinderMob mob;

    protected MoveToBlockGoal(PathfinderMob mob) {
        this.mob = mob;
    }
}
