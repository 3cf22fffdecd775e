/*
 * Describes an optional module that a host block embeds and services: whether it is enabled, the
 * item handlers it exposes, how many module slots it fills, the media it targets, its connected
 * block group, its drops and how a player interacts with it. By default it is a single-inventory
 * module: inventories() wraps inventory() and moduleCount() counts those inventories, so
 * overriding inventories() also changes the slot count.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.multiblock.ConnectedBlockGroup;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.IItemHandler;

/** Optional functionality embedded into and serviced by a host block. */
public interface UpgradeModule {
    /**
     * A module that returns false here is treated as absent by UpgradeModuleConnections.find.
     */
    default boolean enabled() {
        return true;
    }

    IItemHandler inventory();

    default List<? extends IItemHandler> inventories() {
        return List.of(inventory());
    }

    /**
     * Number of physical module slots represented by this object.
     *
     * <p>Most modules are single slots, but a module may expose many
     * inventories behind one block entity. Controller stack scans count this
     * value against their module limit.
     */
    default int moduleCount() {
        return inventories().size();
    }

    /**
     * Revision for owned non-holder item state.
     *
     * <p>The default sentinel means that the module does not advertise revision
     * support.
     */
    default long inventoryRevision() {
        return Long.MIN_VALUE;
    }

    default List<ItemStack> targetMedia() {
        return List.of();
    }

    default void mediaUsage(int layer, int slot, int status) { }

    ConnectedBlockGroup multiblock();

    List<ItemStack> contentsDrops();

    boolean interact(Player player, InteractionHand hand, BlockHitResult hit);
}
