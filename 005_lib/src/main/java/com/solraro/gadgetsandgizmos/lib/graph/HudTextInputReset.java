/*
 * Runs reset delays for HUD text inputs, one per element key, measured in game ticks. submitted
 * starts a timer for a key, the caller polls update each tick with the element's current settings,
 * and save and load persist the timers as NBT keyed by element key.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class HudTextInputReset {
	public static final String RESET = "Reset";
	public static final String RESET_TIME = "ResetTime";
	public static final double DEFAULT_SECONDS = 1.0D;

	private final Map<String, Timer> timers = new HashMap<>();

	public static void applyDefaults(CompoundTag element) {
		// Only text_input elements get defaults, and values already present are kept.
		if (!"text_input".equals(element.getString("Type"))) return;
		if (!element.contains(RESET)) element.putBoolean(RESET, false);
		if (!element.contains(RESET_TIME)) element.putDouble(RESET_TIME, DEFAULT_SECONDS);
	}

	public boolean isEmpty() {
		return timers.isEmpty();
	}

	public boolean hasRunning() {
		for (Timer timer : timers.values()) if (timer.running) return true;
		return false;
	}

	public void submitted(String key, long tick) {
		// Submitting again replaces the timer, which restarts its delay.
		timers.put(key, new Timer(tick));
	}

	// Disabling stops the timer; enabling it again restarts the delay from the
	// current tick. Returns true once the delay has elapsed and removes the timer.
	public boolean update(String key, boolean enabled, double seconds, long tick) {
		Timer timer = timers.get(key);
		if (timer == null) return false;
		if (!enabled) {
			timer.running = false;
			return false;
		}
		// A tick earlier than the recorded start also restarts the delay, so a clock that moved
		// backwards can't stall the timer.
		if (!timer.running || tick < timer.started) {
			timer.started = tick;
			timer.running = true;
		}
		// Infinite or NaN seconds fall back to 1 second and negative values clamp to 0. The delay
		// is ceil(seconds × 20) ticks, so 1.01 s waits 21 ticks, and 0 s fires on the first
		// enabled update.
		double delay = Double.isFinite(seconds) ? Math.max(0.0D, seconds) : DEFAULT_SECONDS;
		if ((double) tick - timer.started < Math.ceil(delay * 20.0D)) return false;
		timers.remove(key);
		return true;
	}

	public void retainKeys(Predicate<String> valid) {
		timers.keySet().removeIf(key -> !valid.test(key));
	}

	public void clear() {
		timers.clear();
	}

	public CompoundTag save() {
		CompoundTag result = new CompoundTag();
		timers.forEach((key, timer) -> {
			CompoundTag entry = new CompoundTag();
			entry.putLong("Submitted", timer.submitted);
			entry.putLong("Started", timer.started);
			entry.putBoolean("Running", timer.running);
			result.put(key, entry);
		});
		return result;
	}

	public void load(CompoundTag data) {
		timers.clear();
		for (String key : data.getAllKeys()) {
			// Entries that are not compounds are skipped, and missing fields read as 0 or false.
			if (!data.contains(key, Tag.TAG_COMPOUND)) continue;
			CompoundTag entry = data.getCompound(key);
			Timer timer = new Timer(entry.getLong("Submitted"));
			timer.started = entry.getLong("Started");
			timer.running = entry.getBoolean("Running");
			timers.put(key, timer);
		}
	}

	private static final class Timer {
		private long submitted;
		private long started;
		private boolean running;

		private Timer(long tick) {
			submitted = tick;
			started = tick;
			running = true;
		}
	}
}
