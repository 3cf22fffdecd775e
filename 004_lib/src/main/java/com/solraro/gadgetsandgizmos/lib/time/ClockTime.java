/*
 * Converts game world ticks and real instants into validated hour, minute and second values, and
 * formats them as zero-padded 24-hour text.
 */
package com.solraro.gadgetsandgizmos.lib.time;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A validated clock-face time in 24-hour format.
 */
public record ClockTime(int hour, int minute, int second) {
    private static final DateTimeFormatter FORMAT =
        DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    /**
     * LocalTime.of throws a DateTimeException for hours outside 0–23 or minutes and seconds
     * outside 0–59, so every instance is a real time of day.
     */
    public ClockTime {
        LocalTime.of(hour, minute, second);
    }

    /** Maps a world day time (24000 ticks per day, tick 0 at 06:00) to a clock time. */
    public static ClockTime world(long dayTime) {
        long normalized = Math.floorMod(dayTime, 24000L);
        // Each tick is 3.6 seconds, truncated: 18000 shifts to 0 and gives 00:00:00, while -1000
        // becomes 23000, then 5000 ticks, 18000 seconds, 05:00:00.
        long dayTicks = (normalized + 6000L)
            % 24000L;
        return from(LocalTime.ofSecondOfDay(dayTicks
            * 86400L
            / 24000L));
    }

    public static ClockTime real(Instant instant, String timezone) {
        return from(instant.atZone(ZoneId.of(timezone)).toLocalTime());
    }

    /** Adds a finite local time offset in hours. */
    public static ClockTime real(Instant instant, String timezone, double hours) {
        // The offset is rounded to whole seconds and LocalTime wraps past midnight, so 23:30 plus
        // 1.5 hours (5400 seconds) gives 01:00:00.
        if (!Double.isFinite(hours) || Math.abs(hours) > 18.0) {
            throw new IllegalArgumentException("Time offsets must be between -18 and 18 hours");
        }
        return from(instant.atZone(ZoneId.of(timezone))
            .toLocalTime()
            .plusSeconds(Math.round(
                hours * 3600.0)));
    }

    public static String serverTimezone() {
        return ZoneId.systemDefault().getId();
    }

    public String text() {
        return LocalTime.of(hour, minute, second).format(FORMAT);
    }

    private static ClockTime from(LocalTime time) {
        return new ClockTime(time.getHour(), time.getMinute(), time.getSecond());
    }
}
