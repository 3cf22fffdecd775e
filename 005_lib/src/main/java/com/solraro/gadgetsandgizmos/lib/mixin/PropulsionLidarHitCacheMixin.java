/*
 * Records the last raycast result from a LIDAR block entity's signal computation and exposes it
 * through LidarHitCache. The head of computeSignal opens a sweep, clears the stored hit and stamps
 * the game time. raycast returns are recorded only while the sweep is open, and the return of
 * computeSignal closes it. The cache therefore holds the last ray of the latest signal
 * computation, or null. Each injection uses require = 0, so a missing target method leaves the
 * cache at its defaults.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.propulsion.LidarHitCache;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stores the ray Propulsion found during the scan that computed the LIDAR signal.
 *
 * <p>The injections are optional: a missing target method is skipped.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.content.lidar.LidarBlockEntity", remap = false)
public abstract class PropulsionLidarHitCacheMixin implements LidarHitCache {
    @Unique
    private Object gadgetsngizmos$hit;
    /**
     * Long.MIN_VALUE means no tick was recorded, either because no sweep has run yet or because
     * the block entity had no level.
     */
    @Unique
    private long gadgetsngizmos$hitTick = Long.MIN_VALUE;
    /**
     * This is true only between the head and the return of computeSignal.
     */
    @Unique
    private boolean gadgetsngizmos$sweeping;

    @Inject(
            method = "computeSignal",
            at = @At("HEAD"),
            // optional (see class doc)
            require = 0)
    private void gadgetsngizmos$beginSweep(CallbackInfoReturnable<Integer> cir) {
        gadgetsngizmos$sweeping = true;
        // The hit is cleared so that a sweep with no raycasts reports null instead of an older
        // hit.
        gadgetsngizmos$hit = null;
        Level level = ((BlockEntity) (Object) this).getLevel();
        // The tick pairs with the hit so readers can tell which game tick produced it.
        gadgetsngizmos$hitTick = level == null ? Long.MIN_VALUE : level.getGameTime();
    }

    @Inject(method = "computeSignal", at = @At("RETURN"), require = 0)
    private void gadgetsngizmos$endSweep(CallbackInfoReturnable<Integer> cir) {
        gadgetsngizmos$sweeping = false;
    }

    @Inject(method = "raycast", at = @At("RETURN"), require = 0)
    private void gadgetsngizmos$keepHit(CallbackInfoReturnable<Object> cir) {
        // Only keep hits from raycasts made during the signal sweep.
        if (gadgetsngizmos$sweeping)
            gadgetsngizmos$hit = cir.getReturnValue();
    }

    @Override
    public Object gadgetsngizmos$lidarHit() {
        // When a sweep makes several raycasts, each one overwrites the last, so this is the final
        // ray's return value.
        return gadgetsngizmos$hit;
    }

    @Override
    public long gadgetsngizmos$lidarHitTick() {
        return gadgetsngizmos$hitTick;
    }
}
