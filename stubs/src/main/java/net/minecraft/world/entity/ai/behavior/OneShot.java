// Stand-in for Minecraft: a behaviour that runs once when triggered, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public abstract class OneShot<E extends LivingEntity> {
    public abstract boolean trigger(ServerLevel level, E entity, long gameTime);

    public String debugString() {
        return getClass().getSimpleName();
    }
}
