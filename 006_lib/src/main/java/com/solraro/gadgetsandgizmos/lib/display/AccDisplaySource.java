/*
 * Contract for anything that turns a BlockEntity into an NBT frame of a given width and height,
 * with optional pointer and input handling.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface AccDisplaySource {
    CompoundTag frame(BlockEntity source, int width, int height);
    /**
     * Both handlers default to false, so implementors that ignore pointer or input events need not
     * override them.
     */
    default boolean interact(BlockEntity source, double horizontal, double vertical, int mouseButton) { return false; }
    default boolean input(BlockEntity source, String action, double horizontal, double vertical, int value) { return false; }
}
