// Stand-in for Minecraft client: the sounds of one sound event, picked by weight, written from this project's calls; not the real API.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final String subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public Sound getSound(RandomSource random) {
        return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get(random.nextInt(sounds.size()));
    }

    public ResourceLocation getResourceLocation() {
        return location;
    }

    /** The subtitle (its translation key as text), or null when the sound has none. */
    public net.minecraft.network.chat.Component getSubtitle() {
        return subtitle == null ? null : net.minecraft.network.chat.Component.translatable(subtitle);
    }
}
