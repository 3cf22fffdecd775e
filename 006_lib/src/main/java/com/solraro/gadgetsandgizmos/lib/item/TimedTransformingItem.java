/*
 * An item that becomes another item a fixed number of ticks after its timer starts, or at once in
 * fluids chosen by a subclass. The deadline is stored on the stack as a Long data component
 * holding now plus the duration. transform stamps the deadline if it is absent and converts once
 * it is reached. inventoryTick and onEntityItemUpdate pass held and dropped stacks through
 * TimedItemTransformations and write back converted stacks.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

public class TimedTransformingItem extends Item {
    private final Supplier<? extends Item> result;
    private final Supplier<DataComponentType<Long>> finishTick;
    private final int durationTicks;

    /**
     * Rejects a duration of zero or less; both suppliers are resolved lazily through get.
     */
    public TimedTransformingItem(Properties p, Supplier<? extends Item> result, Supplier<DataComponentType<Long>> finishTick, int durationTicks) {
        super(p);
        if (durationTicks <= 0)
            throw new IllegalArgumentException("Duration must be positive");
        this.result = Objects.requireNonNull(result);
        this.finishTick = Objects.requireNonNull(finishTick);
        this.durationTicks = durationTicks;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public boolean beginTransformation(ItemStack stack, long now) {
        DataComponentType<Long> component = finishTick.get();
        if (stack.has(component))
            return false;
        stack.set(component, now + durationTicks);
        return true;
    }

    public long remainingTicks(ItemStack stack, long now) {
        // A stack without a deadline counts as the full duration. The result is clamped at zero,
        // so deadline 1200 at now 1250 gives 0.
        return Math.max(0, stack.getOrDefault(finishTick.get(), now + durationTicks) - now);
    }

    /**
     * Returns the same instance while waiting; callers detect conversion by identity.
     */
    public ItemStack transform(ItemStack stack, long now) {
        beginTransformation(stack, now);
        if (remainingTicks(stack, now) > 0)
            return stack;
        return completeTransformation(stack);
    }

    public ItemStack completeTransformation(ItemStack stack) {
        // The deadline component is removed so the result does not carry a stale timer.
        ItemStack converted = stack.transmuteCopy(result.get());
        converted.remove(finishTick.get());
        return converted;
    }

    /**
     * Subclasses override this to name the fluids that convert instantly; by default none do.
     */
    protected boolean canTransformInFluid(Fluid fluid) {
        return false;
    }

    public ItemStack transformInFluid(ItemStack stack, Fluid fluid) {
        return canTransformInFluid(fluid) ? completeTransformation(stack) : stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide)
            return;
        ItemStack converted = TimedItemTransformations.transform(stack, level, entity.getBoundingBox());
        if (converted == stack) {
            onWaitingInventoryTick(stack, level, entity, slot, selected);
            return;
        }
        // The converted stack is written back only for players and other living entities, by
        // finding the slot that holds this exact instance.
        if (entity instanceof Player p) {
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (p.getInventory().getItem(i) == stack) {
                    p.getInventory().setItem(i, converted);
                    return;
                }
        } else if (entity instanceof LivingEntity living)
            for (EquipmentSlot equipmentSlot : EquipmentSlot.values())
                if (living.getItemBySlot(equipmentSlot) == stack) {
                    living.setItemSlot(equipmentSlot, converted);
                    return;
                }
    }

    /**
     * Hook for subclasses, called on each server inventory tick while the item is still waiting.
     */
    protected void onWaitingInventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (entity.level().isClientSide)
            return false;
        ItemStack converted = TimedItemTransformations.transform(stack, entity.level(), entity.getBoundingBox());
        if (converted != stack)
            entity.setItem(converted);
        // Returns false so the item entity's normal update still runs.
        return false;
    }
}
