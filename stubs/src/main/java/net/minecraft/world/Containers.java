// Stand-in for Minecraft: dropping items into the world, written from this project's calls; not the real API.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, x, y, z, stack.copy());
            level.addFreshEntity(item);
            stack.setCount(0);
        }
    }
}
