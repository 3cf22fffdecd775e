package calvobex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import calvobex.SkipsBlocksOfTheTrain;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.ai.behavior.OneShot;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetFromBlockMemory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Villagers walk to remembered blocks (job site, meeting point, bed) through this behaviour. When
 * TrainVillagers says the remembered block is one the villager keeps to on the train, the behaviour
 * does not trigger, instead of sending the villager along a path to a block that does not stand in
 * the world.
 */
@Mixin(SetWalkTargetFromBlockMemory.class)
public abstract class SetWalkTargetFromBlockMemoryMixin {

    /**
     * Wraps every behaviour that create builds, whatever memory it targets. The remaining
     * arguments stay with the original.
     */
    @ModifyReturnValue(method = "create", at = @At("RETURN"))
    private static OneShot<Villager> ctf$keepBlocksOfTheTrain(OneShot<Villager> original,
                                                              MemoryModuleType<GlobalPos> memory,
                                                              float speed, int closeEnough, int tooFar,
                                                              int tooLongUnreachable) {
        // The memory is kept so trigger reads the same memory that the original behaviour follows.
        return new SkipsBlocksOfTheTrain(original, memory);
    }
}
