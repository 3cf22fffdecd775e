/*
 * Advances each player's sub-level gravity state once per tick, at the head of Player.tick before
 * any of that tick's movement code runs.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class SubLevelGravityPlayerMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void gadgetsngizmos$updateGravity(CallbackInfo callback) {
        SubLevelGravityApi.tick((Player)(Object)this);
    }
}
