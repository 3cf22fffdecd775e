/*
 * Holds the settings for a clock card: analog or digital display, whether it shows the real-world
 * time or the in-game time, and which time zone to use for real time. time() turns a game tick
 * count or a wall-clock instant into the time of day to show. toTag and fromTag store the three
 * fields in NBT and read them back.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public record ClockCardSettings(boolean digital, boolean realTime, String timezone) {
    /**
     * Every zone id the JVM knows, in sorted order; the constructor checks incoming zone names
     * against this list.
     */
    public static final List<String> TIMEZONES = ZoneId.getAvailableZoneIds().stream().sorted().toList();
    public static final ClockCardSettings DEFAULT = new ClockCardSettings(false, false, "UTC");

    public ClockCardSettings {
        // A null or unknown zone, for example an empty string read from a tag that has none, falls
        // back to "UTC", so ZoneId.of in time() always receives a valid id.
        if (timezone == null || !TIMEZONES.contains(timezone)) timezone = "UTC";
    }

    public LocalTime time(long gameTime, Instant now) {
        if (realTime) return now.atZone(ZoneId.of(timezone)).toLocalTime();
        long tick = Math.floorMod(gameTime, 24000L);
        // Each tick is 3.6 seconds, and the 6000-tick offset makes tick 0 show 06:00 (6000 * 3.6 =
        // 21600 s); tick 18000 gives 86400 s, which wraps to 00:00.
        return LocalTime.ofSecondOfDay(Math.floorMod((tick + 6000L) * 3600L / 1000L, 86400L));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Digital", digital);
        tag.putBoolean("RealTime", realTime);
        tag.putString("Timezone", timezone);
        return tag;
    }

    public static ClockCardSettings fromTag(CompoundTag tag) {
        return new ClockCardSettings(
                tag.getBoolean("Digital"),
                tag.getBoolean("RealTime"),
                tag.getString("Timezone")
        );
    }
}
