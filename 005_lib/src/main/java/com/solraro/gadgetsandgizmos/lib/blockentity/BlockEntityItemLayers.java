/*
 * Lets a block entity list the item stacks it wants drawn. Each stack is either a free item placed
 * at a center with a facing, scale and pitch, or an item inserted into a planar slot on a named
 * geometry. Inserted layers are optional and default to an empty list.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import com.solraro.gadgetsandgizmos.lib.geometry.PlanarSurface;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityItemLayers {
    List<ItemLayer> itemLayers();

    default List<InsertedItemLayer> insertedItemLayers() { return List.of(); }

    record ItemLayer(ItemStack stack, Vec3 center, Direction facing, Vec3 scale, float pitch) {
        /**
         * The stack is copied on construction and again on every read, so neither the caller's
         * stack nor a returned stack can alter the layer.
         */
        public ItemLayer {
            stack = stack.copy();
        }

        public ItemStack stack() {
            return stack.copy();
        }
    }
    record InsertedItemLayer(ItemStack stack, ResourceLocation geometry, PlanarSurface slot, Direction facing,
            Direction leadingEdge, double offsetY, double fraction) {
        public InsertedItemLayer {
            stack = stack.copy();
        }

        public ItemStack stack() {
            return stack.copy();
        }
    }
}
