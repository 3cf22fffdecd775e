/*
 * Immutable playback snapshot: a disc, a saved offset and the tick at which playback last started,
 * from which the current position is computed on demand. Each change produces a new instance with
 * a higher revision, and toTag/fromTag round-trip it through NBT.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record MediaPlaybackState(ResourceLocation discId, boolean playing, long offsetTicks,
                                 long startedTick, int durationTicks, long revision) {
    public static final MediaPlaybackState EMPTY = new MediaPlaybackState(null, false, 0, 0, 0, 0);

    public MediaPlaybackState {
        durationTicks = Math.max(0, durationTicks);
        // The offset is held within 0..duration, and playing is forced false without a disc or a
        // positive duration.
        offsetTicks = Math.clamp(offsetTicks, 0, durationTicks);
        playing = playing && discId != null && durationTicks > 0;
    }

    /**
     * Example: offset 100, started 1000, now 1050 and playing gives 150; with a duration of 120,
     * elapsed is 120 and finished is true.
     */
    public long position(long now) { return offsetTicks + (playing ? Math.max(0, now - startedTick) : 0); }
    public long elapsed(long now) { return Math.min(durationTicks, position(now)); }
    public boolean finished(long now) { return playing && position(now) >= durationTicks; }
    /**
     * Freezes the current elapsed ticks into the offset and restarts the clock at now.
     */
    public MediaPlaybackState paused(long now) {
        return new MediaPlaybackState(discId, false, elapsed(now), now, durationTicks, revision + 1);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (discId != null) tag.putString("Disc", discId.toString());
        tag.putBoolean("Playing", playing);
        tag.putLong("Offset", offsetTicks);
        tag.putLong("Started", startedTick);
        tag.putInt("Duration", durationTicks);
        tag.putLong("Revision", revision);
        return tag;
    }

    public static MediaPlaybackState fromTag(CompoundTag tag) {
        return new MediaPlaybackState(ResourceLocation.tryParse(tag.getString("Disc")), tag.getBoolean("Playing"),
                tag.getLong("Offset"), tag.getLong("Started"), tag.getInt("Duration"), tag.getLong("Revision"));
    }
}
