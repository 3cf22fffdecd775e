// Stand-in for Minecraft: the vanilla sounds the project names, written from this project's calls; not the real API.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BONE_MEAL_USE = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("item.bone_meal.use"));

    private SoundEvents() {
    }

    public static final SoundEvent SLIME_BLOCK_PLACE = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block.slime_block.place"));
}
