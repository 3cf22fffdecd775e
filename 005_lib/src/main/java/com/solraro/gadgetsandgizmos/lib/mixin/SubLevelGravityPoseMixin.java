/*
 * Replaces the player's fit test for a pose with an oriented one while a gravity orientation
 * exists.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SableEntityPoseApi;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class SubLevelGravityPoseMixin {
    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$orientedFit(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player)(Object)this;
        // The orientation at partial tick 1.0 is used; when there is none, vanilla's box check
        // runs.
        var orientation = SubLevelGravityApi.orientation(player, 1.0f);
        // SableEntityPoseApi checks the pose's dimensions at that orientation.
        if (orientation != null) cir.setReturnValue(SableEntityPoseApi.canFit(player, player.getDimensions(pose), orientation));
    }
}
