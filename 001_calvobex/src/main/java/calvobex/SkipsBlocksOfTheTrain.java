package calvobex;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.OneShot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

/**
 * Defers everything to the original except one check made before triggering. It stands outside
 * the mixin package, where Mixin loads nothing but mixins.
 */
public final class SkipsBlocksOfTheTrain extends OneShot<Villager> {

    private final OneShot<Villager> original;
    private final MemoryModuleType<GlobalPos> memory;

    public SkipsBlocksOfTheTrain(OneShot<Villager> original, MemoryModuleType<GlobalPos> memory) {
        this.original = original;
        this.memory = memory;
    }

    @Override
    public boolean trigger(ServerLevel level, Villager villager, long gameTime) {
        // An empty memory goes straight to the original, which then decides on its own.
        Optional<GlobalPos> remembered = villager.getBrain().getMemory(memory);
        if (remembered.isPresent() && TrainVillagers.keepsOnTheTrain(level, villager, remembered.get())) {
            // False means not triggered. The original is not run at all, so it sets no walk
            // target this call.
            return false;
        }
        return original.trigger(level, villager, gameTime);
    }

    // Forward it so the wrapped behaviour keeps its own debug description.
    @Override
    public String debugString() {
        return original.debugString();
    }
}
