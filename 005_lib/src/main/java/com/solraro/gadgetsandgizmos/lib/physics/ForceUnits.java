/*
 * Formats force and mass values as chat components through two replaceable functions. The defaults
 * use Locale.ROOT with digit grouping and one decimal place, so 12345.67 becomes "12,345.7 N" and
 * 3 becomes "3.0 kg". register replaces both functions together and is allowed once.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Locale;
import java.util.Objects;
import java.util.function.DoubleFunction;

import net.minecraft.network.chat.Component;

/**
 * Locale-neutral fallback formatting for force and mass values. Other mods may install their own
 * formatters once.
 */
public final class ForceUnits {
	private static DoubleFunction<Component> thrust = val -> Component.literal(
		String.format(Locale.ROOT, "%,.1f N", val)
	);
	private static DoubleFunction<Component> lift = val -> Component.literal(
		String.format(Locale.ROOT, "%,.1f kg", val)
	);
	private static boolean registered;

	private ForceUnits() {
	}

	/**
	 * The result depends on whether register has run yet, so formatting before setup yields the
	 * defaults.
	 */
	public static Component thrust(double val) {
		return thrust.apply(val);
	}

	public static Component lift(double val) {
		return lift.apply(val);
	}

	/** Replaces the default formatters; may only be called once. */
	public static void register(
		DoubleFunction<Component> force,
		DoubleFunction<Component> mass
	) {
		// A second call fails before either formatter is touched.
		if (registered) throw new IllegalStateException("Force units already registered");
		thrust = Objects.requireNonNull(force);
		lift = Objects.requireNonNull(mass);
		registered = true;
	}
}
