/*
 * After each unpaused sound engine tick, reapplies looping and linear attenuation to every playing
 * FollowingSoundInstance through its channel handle, and skips all other sounds.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.sound.FollowingSoundInstance;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class FollowingSoundEngineMixin {
    @Shadow
    @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Inject(method = "tickNonPaused", at = @At("TAIL"))
    private void gadgetsngizmos$updateFollowingSounds(CallbackInfo ci) {
        instanceToChannel.forEach((sound, handle) -> {
            if (!(sound instanceof FollowingSoundInstance)) return;
            // Only non-streamed sounds are set to loop on the channel.
            boolean loop = sound.isLooping() && !sound.getSound().shouldStream();
            // Volumes below 1 never shrink the range. Example: an attenuation distance of 16 gives
            // 16 at volume 0.5 and 32 at volume 2.
            float distance = Math.max(sound.getVolume(), 1.0f) * sound.getSound().getAttenuationDistance();
            // The change goes through the handle's execute rather than touching the channel
            // directly.
            handle.execute(channel -> {
                channel.setLooping(loop);
                channel.linearAttenuation(distance);
            });
        });
    }
}
