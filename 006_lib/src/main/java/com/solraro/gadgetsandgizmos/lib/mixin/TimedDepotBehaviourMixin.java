/*
 * On each server-side depot tick, advances timed item transformations for the held item and every
 * incoming item. Each uses a fixed box just above the depot's top face. The helper reports whether
 * a transformation started or a stack was replaced, and any such change leads to one notifyUpdate
 * on the owning block entity.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DepotBehaviour.class)
public abstract class TimedDepotBehaviourMixin {

    @Shadow private TransportedItemStack heldItem;
    @Shadow private List<TransportedItemStack> incoming;

    /**
     * The "()V" descriptor selects the no-argument tick overload.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void gadgetsngizmos$transformItems(final CallbackInfo info) {
        final BlockEntityBehaviour behaviour = (BlockEntityBehaviour) (Object) this;
        if (behaviour.getWorld().isClientSide) return;
        // heldItem is null when the depot is empty; the helper returns false for null.
        boolean changed = this.gadgetsngizmos$transform(this.heldItem, behaviour);
        for (final TransportedItemStack transported : this.incoming) {
            changed |= this.gadgetsngizmos$transform(transported, behaviour);
        }
        if (changed) behaviour.blockEntity.notifyUpdate();
    }

    /**
     * Returns true if a transformation started or the stack was replaced, and false for a null
     * item.
     */
    private boolean gadgetsngizmos$transform(@Nullable final TransportedItemStack transported, final BlockEntityBehaviour behaviour) {
        if (transported == null) return false;
        final boolean started = TimedItemTransformations.beginTransformation(transported.stack, behaviour.getWorld());
        final BlockPos position = behaviour.getPos();
        // The box is 0.25 wide, centred on the block's x and z, and spans y from +0.875 to +1.125,
        // straddling the top face. For pos (0, 64, 0) this gives x 0.375..0.625, y 64.875..65.125
        // and z 0.375..0.625.
        final AABB bounds = new AABB(position.getX() + 0.375D, position.getY() + 0.875D, position.getZ() + 0.375D, position.getX() + 0.625D, position.getY() + 1.125D, position.getZ() + 0.625D);
        final ItemStack transformed = TimedItemTransformations.transform(transported.stack, behaviour.getWorld(), bounds);
        // When the stack is unchanged, the result is still true if a transformation just began, so
        // the caller syncs.
        if (transformed == transported.stack) return started;
        transported.stack = transformed;
        // Fan processing state from the old stack is dropped along with it.
        transported.clearFanProcessingData();
        return true;
    }
}
