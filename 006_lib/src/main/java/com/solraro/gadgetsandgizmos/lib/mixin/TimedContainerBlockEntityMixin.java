/*
 * Whenever setLevel finishes on a block entity that is also a Container, the container is
 * registered with TimedItemTransformations for that level.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.item.TimedItemTransformations;

import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class TimedContainerBlockEntityMixin {

    @Inject(method = "setLevel", at = @At("TAIL"))
    private void gadgetsngizmos$trackContainer(@Nullable final Level level, final CallbackInfo info) {
        // The pattern check lets one mixin on BlockEntity cover every container subclass. The
        // level may be null and is passed on as is.
        if (this instanceof Container container) TimedItemTransformations.track(container, level);
    }
}
