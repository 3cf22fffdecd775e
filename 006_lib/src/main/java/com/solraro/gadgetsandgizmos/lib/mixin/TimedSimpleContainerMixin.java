/*
 * Reports stacks read from or written to a SimpleContainer to TimedItemTransformations.observe,
 * passing the container but no slot index. Writes are observed by reading the slot back after
 * setItem returns.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SimpleContainer.class)
public abstract class TimedSimpleContainerMixin {

    @Inject(method = "getItem", at = @At("RETURN"))
    private void gadgetsngizmos$observeRead(final int slot, final CallbackInfoReturnable<ItemStack> info) {
        // Observes the same stack that getItem returns to its caller.
        TimedItemTransformations.observe((SimpleContainer) (Object) this, info.getReturnValue());
    }

    @Inject(method = "setItem", at = @At("RETURN"))
    private void gadgetsngizmos$observeWrite(final int slot, final ItemStack stack, final CallbackInfo info) {
        final SimpleContainer container = (SimpleContainer) (Object) this;
        // Reading back gives the stored stack. Since getItem is hooked as well, this read also
        // fires the read observer.
        TimedItemTransformations.observe(container, container.getItem(slot));
    }
}
