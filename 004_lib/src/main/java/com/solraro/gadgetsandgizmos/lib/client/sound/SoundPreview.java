/*
 * Plays at most one UI sound preview at a time through a SoundManager, so picking the same sound
 * again turns it off. The current instance and its id are the only state; stop clears both, and
 * close calls stop so the preview works in try-with-resources.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import java.util.Objects;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SoundPreview implements AutoCloseable {
    private final SoundManager manager;
    private SoundInstance current;
    private ResourceLocation id;

    public SoundPreview(SoundManager manager) {
        this.manager = Objects.requireNonNull(manager);
    }

    public void toggle(ResourceLocation next) {
        Objects.requireNonNull(next);
        // A preview that has already finished does not count as the same, so picking it again
        // replays it instead of only stopping.
        boolean same = next.equals(id) && isPlaying(next);
        stop();
        if (same)
            return;
        id = next;
        // Non-positional UI sound at pitch and volume 1.
        current = SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(next), 1.0F, 1.0F);
        manager.play(current);
    }

    public boolean isPlaying(ResourceLocation sound) {
        // Needs both a matching id and the manager still reporting the instance active.
        return current != null && Objects.equals(id, sound) && manager.isActive(current);
    }

    public void stop() {
        if (current != null)
            manager.stop(current);
        current = null;
        id = null;
    }

    @Override
    public void close() {
        stop();
    }
}
