/*
 * Reports stacks in NeoForge ItemStackHandler slots to TimedItemTransformations.observe whenever a
 * slot is read, written, really inserted into, or the handler is loaded from NBT. Each hook runs
 * at return, after the handler's own change. Every hook passes the slot's current contents.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStackHandler.class)
public abstract class TimedItemHandlerMixin {

    @Inject(method = "getStackInSlot", at = @At("RETURN"))
    private void gadgetsngizmos$observeRead(final int slot, final CallbackInfoReturnable<ItemStack> info) {
        // Observes exactly the stack being returned to the caller.
        TimedItemTransformations.observe((ItemStackHandler) (Object) this, slot, info.getReturnValue());
    }

    @Inject(method = "setStackInSlot", at = @At("RETURN"))
    private void gadgetsngizmos$observeWrite(final int slot, final ItemStack stack, final CallbackInfo info) {
        final ItemStackHandler handler = (ItemStackHandler) (Object) this;
        // The slot is read back instead of using the argument, so the stack actually stored is
        // observed. Because getStackInSlot is hooked too, this read also fires the read observer.
        TimedItemTransformations.observe(handler, slot, handler.getStackInSlot(slot));
    }

    @Inject(method = "insertItem", at = @At("RETURN"))
    private void gadgetsngizmos$observeInsert(final int slot, final ItemStack stack, final boolean simulate, final CallbackInfoReturnable<ItemStack> info) {
        // A simulated insert changes nothing, so there is nothing to observe.
        if (simulate) return;
        final ItemStackHandler handler = (ItemStackHandler) (Object) this;
        // After a real insert the slot may hold a merged stack, so it is re-read rather than using
        // the passed stack.
        TimedItemTransformations.observe(handler, slot, handler.getStackInSlot(slot));
    }

    /**
     * The full descriptor picks the deserializeNBT overload that takes the registry provider and
     * the tag.
     */
    @Inject(method = "deserializeNBT(Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void gadgetsngizmos$observeLoad(final HolderLookup.Provider registries, final CompoundTag nbt, final CallbackInfo info) {
        final ItemStackHandler handler = (ItemStackHandler) (Object) this;
        // Loading can replace any slot, so every index from 0 to getSlots() - 1 is observed.
        for (int index = 0; index < handler.getSlots(); index++) {
            TimedItemTransformations.observe(handler, index, handler.getStackInSlot(index));
        }
    }
}
