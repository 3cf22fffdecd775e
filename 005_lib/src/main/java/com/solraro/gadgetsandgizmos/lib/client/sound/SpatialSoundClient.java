/*
 * Plays server-driven positional block sounds on the client, keyed by a playback id string. handle
 * stops, updates or starts a FollowingSoundInstance for each payload and records the level it was
 * started in. The tick handler and logout drop entries whose level is gone or whose sound has
 * stopped. A live sound is updated in place rather than restarted, so updates don't retrigger it.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.network.SpatialSoundPayload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class SpatialSoundClient {
    /**
     * Insertion-ordered; each entry remembers the client level its sound belongs to.
     */
    private static final Map<String, Playback> ACTIVE = new LinkedHashMap<>();

    private record Playback(ClientLevel level, FollowingSoundInstance sound) {
    }

    private SpatialSoundClient() {
    }

    public static void handle(SpatialSoundPayload payload) {
        var minecraft = Minecraft.getInstance();
        var current = ACTIVE.get(payload.playbackId());

        if (payload.stop()) {
            if (current != null) {
                minecraft.getSoundManager().stop(current.sound());
                ACTIVE.remove(payload.playbackId());
            }
            return;
        }

        var level = minecraft.level;
        if (level == null) return;

        // Only a sound still playing in the same level is updated in place; a stale entry falls
        // through to be replaced.
        if (current != null && current.level() == level && minecraft.getSoundManager().isActive(current.sound())) {
            current.sound().update(payload.volume(), payload.pitch(), payload.loop());
            var pos = new Vec3(payload.x(), payload.y(), payload.z());
            if (payload.subLevelId() == null) {
                // The supplier returns null once the client has moved to another level.
                current.sound().follow(pos, () -> minecraft.level == level ? pos : null);
            } else {
                // Sub-level sounds are tracked by sub-level id and local position, with pos also
                // passed as the world position.
                current.sound().followSubLevel(level, payload.subLevelId(), new Vec3(payload.localX(), payload.localY(), payload.localZ()), pos);
            }
            return;
        }

        // Update-only payloads never start a sound, so one that ended or was lost stays silent
        // until a full payload arrives.
        if (payload.updateOnly()) return;
        if (current != null) minecraft.getSoundManager().stop(current.sound());
        var id = ResourceLocation.tryParse(payload.soundId());
        var sound = id == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
        // An unknown or unparsable sound id also discards any stale entry for this playback.
        if (sound == null) {
            ACTIVE.remove(payload.playbackId());
            return;
        }

        var pos = new Vec3(payload.x(), payload.y(), payload.z());
        var instance = payload.subLevelId() == null
            ? new FollowingSoundInstance(sound, SoundSource.BLOCKS, payload.volume(), payload.pitch(), payload.loop(), pos, () -> minecraft.level == level ? pos : null)
            : FollowingSoundInstance.onSubLevel(sound, SoundSource.BLOCKS, payload.volume(), payload.pitch(), payload.loop(), level, payload.subLevelId(), new Vec3(payload.localX(), payload.localY(), payload.localZ()), pos);
        ACTIVE.put(payload.playbackId(), new Playback(level, instance));
        minecraft.getSoundManager().play(instance);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var iter = ACTIVE.values().iterator();
        while (iter.hasNext()) {
            var playback = iter.next();
            // Removes entries whose level changed or whose sound has stopped, which covers
            // non-looping sounds that finished.
            if (playback.level() != minecraft.level || !minecraft.getSoundManager().isActive(playback.sound())) {
                minecraft.getSoundManager().stop(playback.sound());
                iter.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        var minecraft = Minecraft.getInstance();
        for (var playback : ACTIVE.values()) {
            minecraft.getSoundManager().stop(playback.sound());
        }
        ACTIVE.clear();
    }
}
