/*
 * At the head of each server-side belt inventory tick, advances timed item transformations for
 * every item riding the belt and every item still queued for insertion. Each item gets a small box
 * around its current belt position, which is handed to the transform. A replaced stack is written
 * back with its fan processing data cleared. The belt sends one notifyUpdate if anything changed
 * in either list.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BeltInventory.class)
public abstract class TimedBeltInventoryMixin {

    @Shadow @Final private BeltBlockEntity belt;
    @Shadow @Final private List<TransportedItemStack> toInsert;

    @Shadow public abstract List<TransportedItemStack> getTransportedItems();

    @Inject(method = "tick", at = @At("HEAD"))
    private void gadgetsngizmos$transformItems(final CallbackInfo info) {
        if (this.belt.getLevel() == null || this.belt.getLevel().isClientSide) return;
        boolean changed = this.gadgetsngizmos$transform(this.getTransportedItems());
        // Items queued in toInsert are not yet in the transported list, so they are walked
        // separately.
        changed |= this.gadgetsngizmos$transform(this.toInsert);
        if (changed) this.belt.notifyUpdate();
    }

    /**
     * Returns true if any item had a transformation started or had its stack replaced.
     */
    private boolean gadgetsngizmos$transform(final List<TransportedItemStack> items) {
        boolean changed = false;
        for (final TransportedItemStack transported : items) {
            changed |= TimedItemTransformations.beginTransformation(transported.stack, this.belt.getLevel());
            // The item's offset along the belt is turned into a world position, which is the base
            // of the box below.
            final Vec3 position = BeltHelper.getVectorForOffset(this.belt, transported.beltPosition);
            // The box is 0.25 wide on x and z, centred on the belt point, and spans 0.375 to 0.625
            // above it. For example, point (10.5, 64, 3.5) gives x 10.375..10.625, y
            // 64.375..64.625 and z 3.375..3.625.
            final AABB bounds = new AABB(position.x - 0.125D, position.y + 0.375D, position.z - 0.125D, position.x + 0.125D, position.y + 0.625D, position.z + 0.125D);
            final ItemStack stack = TimedItemTransformations.transform(transported.stack, this.belt.getLevel(), bounds);
            // The same instance means the transform left the item unchanged.
            if (stack == transported.stack) continue;
            transported.stack = stack;
            // Fan processing state belongs to the old stack, so it is reset for the new one.
            transported.clearFanProcessingData();
            changed = true;
        }
        return changed;
    }
}
