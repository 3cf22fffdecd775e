// Stand-in for Minecraft: an entity with health, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(Level level) {
        super(level);
    }

    private net.minecraft.world.item.ItemStack mainHand = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack offHand = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return mainHand;
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() {
        return offHand;
    }
}
