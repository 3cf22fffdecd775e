// Stand-in for Minecraft: the powder snow block, plain, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.Entity;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(Properties properties) {
        super(properties);
    }

    /** Whether the entity stands on powder snow instead of sinking (never, in the stand-in). */
    public static boolean canEntityWalkOnPowderSnow(Entity entity) {
        return false;
    }
}
