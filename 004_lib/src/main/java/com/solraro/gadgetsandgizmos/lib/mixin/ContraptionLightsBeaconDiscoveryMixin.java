/*
 * Replaces Contraption Lights' beacon discovery for a sub-level with a scan of the beacon block
 * entities that SubLevelBlockEntityCollector gathers. Each beacon that is not removed and lies
 * inside the plot's bounding box is packed with BlockPos.asLong into the returned array, and the
 * original discover body is skipped. Pseudo and require = 0 let the game run when that mod or the
 * target method is absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xyz.atmerek.contraptionlights.sable.SubLevelBeaconBeams", remap = false)
public abstract class ContraptionLightsBeaconDiscoveryMixin {
    @Inject(
            method = "discover(Ldev/ryanhcode/sable/sublevel/ClientSubLevel;Ldev/ryanhcode/sable/sublevel/plot/LevelPlot;)[J",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private static void gadgetsngizmos$loadedBeacons(
            ClientSubLevel body,
            LevelPlot plot,
            CallbackInfoReturnable<long[]> cir
    ) {
        LongArrayList found = new LongArrayList();
        BoundingBox3ic bounds = plot.getBoundingBox();
        // Positions are not deduplicated, so the output holds one entry for each collected beacon
        // that passes both checks, in the collector's order.
        for (BeaconBlockEntity beacon : SubLevelBlockEntityCollector.getBlockEntities(body, BeaconBlockEntity.class)) {
            BlockPos pos = beacon.getBlockPos();
            if (beacon.isRemoved()) continue;
            if (!bounds.contains(pos.getX(), pos.getY(), pos.getZ())) continue;
            found.add(pos.asLong());
        }
        // Setting a return value at HEAD cancels the original method. When nothing matches, an
        // empty array is returned.
        cir.setReturnValue(found.toLongArray());
    }
}
