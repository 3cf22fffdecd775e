/*
 * After Create's ConnectivityHandler forms or splits a multiblock, this flushes MultiFluidTanks
 * for that block entity's level. It runs on the server only.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.create.MultiFluidTanks;
import com.simibubi.create.api.connectivity.ConnectivityHandler;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes the shared fluid tanks on the server after Create forms or splits a multiblock.
 */
@Mixin(value = ConnectivityHandler.class, remap = false)
public abstract class SharedFluidConnectivityMixin {
    @Inject(method = {"formMulti(Lnet/minecraft/world/level/block/entity/BlockEntity;)V",
            "splitMulti(Lnet/minecraft/world/level/block/entity/BlockEntity;)V"}, at = @At("RETURN"))
    private static void gadgetsngizmos$returnFluids(BlockEntity blockEntity, CallbackInfo ci) {
        // It is skipped when the block entity has no level and on the client. A RETURN injection
        // fires at every return of both methods, so each form or split call flushes once.
        if (blockEntity.getLevel() != null && !blockEntity.getLevel().isClientSide)
            MultiFluidTanks.flush(blockEntity.getLevel());
    }
}
