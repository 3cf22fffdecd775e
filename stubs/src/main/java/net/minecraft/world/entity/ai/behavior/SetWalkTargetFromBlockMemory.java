// Stand-in for Minecraft: the behaviour that walks a villager to a remembered block, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

public final class SetWalkTargetFromBlockMemory {
    private SetWalkTargetFromBlockMemory() {
    }

    public static OneShot<Villager> create(MemoryModuleType<GlobalPos> memory, float speed, int closeEnough,
                                           int tooFar, int tooLongUnreachable) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, Villager villager, long gameTime) {
                return villager.getBrain().getMemory(memory).isPresent();
            }
        };
    }
}
