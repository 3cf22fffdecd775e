/*
 * Lists the non-empty stacks of several inventory layers, each paired with its slot's shape, and
 * finds which listed stack a local hit falls in. contents maps slot i of each layer to box i of
 * the layout, raised by that layer's height offset. hovered then searches the returned list.
 */
package com.solraro.gadgetsandgizmos.lib.interaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class SlottedInventoryInspection {

    private SlottedInventoryInspection() {
    }

    public record Layer(IItemHandler inventory, double heightOffset) {
    }

    public record Slot(int layer, int index, ItemStack item, VoxelShape shape) {
        public Slot {
            // The stack is copied on the way in and on every read, so the stack the record holds
            // can't be changed from outside.
            item = item.copy();
        }

        @Override
        public ItemStack item() {
            return item.copy();
        }
    }

    public static List<Slot> contents(List<Layer> layers, SlotInteractionLayout layout, Direction facing) {
        List<Slot> result = new ArrayList<>();
        for (int layer = 0; layer < layers.size(); layer++) {
            Layer source = layers.get(layer);
            // Only indexes that both the inventory and the layout have are listed: a 9-slot
            // inventory with a 4-box layout gives slots 0 to 3.
            int slots = Math.min(source.inventory().getSlots(), layout.slots().size());
            for (int slot = 0; slot < slots; slot++) {
                ItemStack content = source.inventory().getStackInSlot(slot);
                if (!content.isEmpty()) {
                    result.add(new Slot(layer, slot, content,
                            layout.shape(slot, facing, source.heightOffset())));
                }
            }
        }
        return List.copyOf(result);
    }

    @Nullable
    public static Slot hovered(List<Slot> contents, Vec3 localHit) {
        for (Slot content : contents) {
            for (AABB box : content.shape().toAabbs()) {
                // Slots are tested in list order, so lower layer indexes win on overlap; the small
                // margin counts hits on a face.
                if (box.inflate(1.0E-4).contains(localHit)) {
                    return content;
                }
            }
        }
        return null;
    }
}
