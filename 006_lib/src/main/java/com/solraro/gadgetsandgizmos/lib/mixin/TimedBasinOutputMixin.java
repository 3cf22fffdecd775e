/*
 * At the head of each server-side basin tick, advances timed item transformations for the input
 * and output inventories against the basin's fluid capability. It does the same for each stack
 * waiting in the spout output buffer. Every step reports whether it changed anything, and a single
 * notifyUpdate follows if any did.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BasinBlockEntity.class)
public abstract class TimedBasinOutputMixin {

    @Shadow protected List<ItemStack> spoutputBuffer;
    @Shadow protected IFluidHandler fluidCapability;

    @Inject(method = "tick", at = @At("HEAD"))
    private void gadgetsngizmos$transformOutputs(final CallbackInfo info) {
        // The double cast lets this mixin class, which is not a BasinBlockEntity subtype at
        // compile time, reach the target instance.
        final BasinBlockEntity basin = (BasinBlockEntity) (Object) this;
        // Transformations run only on the server; a block entity with no level yet is skipped.
        if (basin.getLevel() == null || basin.getLevel().isClientSide) return;
        boolean changed = TimedItemTransformations.transformInFluids(basin.getInputInventory(), this.fluidCapability);
        changed |= TimedItemTransformations.transformInFluids(basin.getOutputInventory(), this.fluidCapability);
        for (int index = 0; index < this.spoutputBuffer.size(); index++) {
            ItemStack stack = this.spoutputBuffer.get(index);
            // Starting a transformation counts as a change even when the stack itself is not
            // replaced, so the basin still syncs.
            changed |= TimedItemTransformations.beginTransformation(stack, basin.getLevel());
            ItemStack transformed = TimedItemTransformations.transformInFluids(stack, this.fluidCapability);
            // The fluid-based transform takes precedence. Only when it hands back the same
            // instance is the plain timed transform tried. Reference identity is how "no change"
            // is signalled.
            if (transformed == stack) transformed = TimedItemTransformations.transform(stack, basin.getLevel());
            if (transformed != stack) {
                // Replacing by index keeps the buffer's order intact.
                this.spoutputBuffer.set(index, transformed);
                changed = true;
            }
        }
        if (changed) basin.notifyUpdate();
    }
}
