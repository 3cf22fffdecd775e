/*
 * Turns the local player's yaw along with the sub-level deck it is tracking, once per rendered
 * frame. At the start of renderLevel it compares the deck's interpolated render orientation with
 * the one stored on the last frame, then adds the heading change about the frame's local up to
 * every yaw field. The stored orientation, frame and player form a baseline. The baseline is
 * dropped whenever the player, sub-level, frame or active state stops matching, and also on
 * resetData. The first matching frame therefore only records a baseline and never turns the
 * player.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class SubLevelGravityYawMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * Deck orientation at the last matching render, copied in place each frame; it is read only
     * while the frame and player still match, so it never needs resetting.
     */
    @Unique
    private final Quaterniond gadgetsngizmos$lastDeckOrientation = new Quaterniond();

    /**
     * Gravity frame the baseline was taken under; null means there is no baseline.
     */
    @Unique
    private SubLevelGravityApi.Frame gadgetsngizmos$headingFrame;

    /** The player the baseline belongs to, so the relative comparison never spans two players. */
    @Unique
    private LocalPlayer gadgetsngizmos$headingPlayer;

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void gadgetsngizmos$carryHeading(DeltaTracker deltaTracker, CallbackInfo info) {
        LocalPlayer player = this.minecraft.player;
        SubLevel subLevel = player == null ? null : SableLevelApi.tracking(player);
        SubLevelGravityApi.Frame frame = player instanceof SubLevelGravityApi.Access access
                ? access.gravityFrame()
                : null;

        // Any mismatch, including a frame whose sub-level id differs from the tracked sub-level,
        // clears the baseline, so a later match starts fresh instead of turning by the gap between
        // unrelated orientations.
        if (!(subLevel instanceof ClientSubLevel clientSubLevel)
                || subLevel.isRemoved()
                || frame == null
                || !subLevel.getUniqueId().equals(frame.subLevelId())
                || !SubLevelGravityApi.isActive(player)) {
            this.gadgetsngizmos$headingFrame = null;
            this.gadgetsngizmos$headingPlayer = null;
            return;
        }

        Quaterniondc current = clientSubLevel.renderPose(deltaTracker.getGameTimeDeltaPartialTick(true)).orientation();

        if (player == this.gadgetsngizmos$headingPlayer && frame.equals(this.gadgetsngizmos$headingFrame)) {
            // Turn the player along with the deck's heading change since the last frame.
            float delta = (float) SubLevelGravityApi.headingChange(
                    this.gadgetsngizmos$lastDeckOrientation, current, frame.localUp());
            // Current and previous-tick values of yaw, body yaw and head yaw all shift by the same
            // delta, so interpolation between them shows no jump.
            player.setYRot(player.getYRot() + delta);
            player.yRotO += delta;
            player.yBodyRot += delta;
            player.yBodyRotO += delta;
            player.yHeadRot += delta;
            player.yHeadRotO += delta;
        }

        this.gadgetsngizmos$lastDeckOrientation.set(current);
        this.gadgetsngizmos$headingFrame = frame;
        this.gadgetsngizmos$headingPlayer = player;
    }

    @Inject(method = "resetData", at = @At("HEAD"))
    private void gadgetsngizmos$resetHeading(CallbackInfo info) {
        this.gadgetsngizmos$headingFrame = null;
        this.gadgetsngizmos$headingPlayer = null;
    }
}
