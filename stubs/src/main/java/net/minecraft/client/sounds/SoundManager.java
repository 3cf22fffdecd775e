// Stand-in for Minecraft client: plays sound instances (the stand-in keeps the playing instances, makes no sound), written from this project's calls; not the real API.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1,
        Sound.Type.FILE, false, false, 16);
    private final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<TickableSoundInstance> queued = new ArrayList<>();
    private final SoundBufferLibrary buffers = new SoundBufferLibrary();

    /** Registers an event's sounds (the host's sounds.json). */
    public void register(WeighedSoundEvents event) {
        events.put(event.getResourceLocation(), event);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return events.get(location);
    }

    /** Starts the instance: it resolves its sound and opens its stream if it streams. */
    public void play(SoundInstance instance) {
        if (instance.resolve(this) == null && !instance.canStartSilent()) {
            return;
        }
        Sound sound = instance.getSound();
        if (sound != null && sound != EMPTY_SOUND && sound.shouldStream()) {
            instance.getStream(buffers, sound, instance.isLooping());
        }
        playing.add(instance);
    }

    public void queueTickingSound(TickableSoundInstance instance) {
        queued.add(instance);
    }

    public void stop(SoundInstance instance) {
        playing.remove(instance);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance instance) {
        return playing.contains(instance) && !(instance instanceof TickableSoundInstance tickable && tickable.isStopped());
    }

    /** A client tick: queued ticking sounds start, ticking sounds tick, stopped ones end. */
    public void tick() {
        List.copyOf(queued).forEach(this::play);
        queued.clear();
        for (SoundInstance instance : List.copyOf(playing)) {
            if (instance instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) {
                    tickable.tick();
                }
                if (tickable.isStopped()) {
                    playing.remove(instance);
                }
            }
        }
    }

    /** The instances playing now (for the host and tests). */
    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
