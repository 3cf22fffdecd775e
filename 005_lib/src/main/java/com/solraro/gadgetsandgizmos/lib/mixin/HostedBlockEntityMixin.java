/*
 * Hooks the start of two BlockEntity methods so other subsystems hear about changes before vanilla
 * code runs. A state change reports the level to BlockEntityMembership. Every setChanged call is
 * reported to BlockEntityDataChanges and ViewSceneStreams, then offered to HostedBlockEntities.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.discovery.BlockEntityMembership;
import com.solraro.gadgetsandgizmos.lib.physics.HostedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataChanges;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports block entity state and data changes; a hosting container may take
 * over {@link BlockEntity#setChanged()} and cancel the vanilla handling.
 */
@Mixin(BlockEntity.class)
public abstract class HostedBlockEntityMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void gadgetsngizmos$stateChanged(BlockState state, CallbackInfo ci) {
        BlockEntity entity = (BlockEntity) (Object) this;
        // The check compares references, so setting the same BlockState instance again reports
        // nothing. At HEAD the old state is still in place to compare against.
        if (entity.getBlockState() != state) BlockEntityMembership.changed(entity.getLevel());
    }

    @Inject(method = "setChanged()V", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$notifyHost(CallbackInfo ci) {
        BlockEntity entity = (BlockEntity) (Object) this;
        BlockEntityDataChanges.changed(entity);
        ViewSceneStreams.changed(entity);
        // Cancellation comes last, so both change reports above run even when the host takes over
        // and vanilla setChanged is skipped.
        if (HostedBlockEntities.notifyHost(entity, false)) ci.cancel();
    }
}
