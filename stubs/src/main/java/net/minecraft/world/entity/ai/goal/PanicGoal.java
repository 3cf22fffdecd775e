// Stand-in for Minecraft: a goal that makes a hurt mob run, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal {
    protected final PathfinderMob mob;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
    }
}
