/*
 * An immutable snapshot of one disc's playback timeline in game ticks: a stored offset plus, while
 * playing, the ticks elapsed since startedTick. The compact constructor normalises every instance,
 * so derived states and states read back from NBT share the same bounds. The revision counter
 * rises with each change made through paused or withVolume.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record MediaPlaybackState(ResourceLocation discId, boolean playing, long offsetTicks, long startedTick, int durationTicks, long revision, float volume) {
    public static final MediaPlaybackState EMPTY = new MediaPlaybackState(null, false, 0, 0, 0, 0);

    public MediaPlaybackState(ResourceLocation discId, boolean playing, long offsetTicks, long startedTick, int durationTicks, long revision) {
        this(discId, playing, offsetTicks, startedTick, durationTicks, revision, 1F);
    }

    /**
     * Example: a duration of -5 and an offset of 30 become 0 and 0, and playing turns false
     * because there is nothing to play; a NaN volume becomes 1.
     */
    public MediaPlaybackState {
        durationTicks = Math.max(0, durationTicks);
        offsetTicks = Math.clamp(offsetTicks, 0, durationTicks);
        playing = playing && discId != null && durationTicks > 0;
        volume = Float.isFinite(volume) ? Math.clamp(volume, 0F, 1F) : 1F;
    }

    /**
     * Example: offset 100, started 1000, playing, now 1050 gives 150. A now earlier than
     * startedTick adds nothing, and a paused state returns the offset alone.
     */
    public long position(long now) { return offsetTicks + (playing ? Math.max(0, now - startedTick) : 0); }
    public long elapsed(long now) { return Math.min(durationTicks, position(now)); }
    public boolean finished(long now) { return playing && position(now) >= durationTicks; }
    /**
     * Freezes the clamped position into the offset and restarts the clock at now, so resuming
     * later continues from the same point.
     */
    public MediaPlaybackState paused(long now) { return new MediaPlaybackState(discId, false, elapsed(now), now, durationTicks, revision + 1, volume); }
    public MediaPlaybackState withVolume(float value) {
        float next = Float.isFinite(value) ? Math.clamp(value, 0F, 1F) : volume;
        // An unchanged or non-finite volume returns this same instance, so the revision is not
        // bumped.
        return next == volume ? this : new MediaPlaybackState(discId, playing, offsetTicks, startedTick, durationTicks, revision + 1, next);
    }
    /**
     * Ignores revision and volume, so a change of volume alone keeps the same timeline.
     */
    public boolean sameTimeline(MediaPlaybackState other) {
        return other != null && Objects.equals(discId, other.discId) && playing == other.playing
                && offsetTicks == other.offsetTicks && startedTick == other.startedTick && durationTicks == other.durationTicks;
    }

    public CompoundTag toTag() {
        CompoundTag res = new CompoundTag();
        if (discId != null) res.putString("Disc", discId.toString());
        res.putBoolean("Playing", playing);
        res.putLong("Offset", offsetTicks); res.putLong("Started", startedTick);
        res.putInt("Duration", durationTicks); res.putLong("Revision", revision);
        res.putFloat("Volume", volume);
        return res;
    }

    public static MediaPlaybackState fromTag(CompoundTag tag) {
        return new MediaPlaybackState(ResourceLocation.tryParse(tag.getString("Disc")), tag.getBoolean("Playing"),
                tag.getLong("Offset"), tag.getLong("Started"), tag.getInt("Duration"), tag.getLong("Revision"),
                tag.contains("Volume") ? tag.getFloat("Volume") : 1F);
    }
}
