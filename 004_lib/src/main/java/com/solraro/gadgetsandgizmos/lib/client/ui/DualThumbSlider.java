/*
 * Keeps two values inside a fixed finite range with lower never above upper, and exposes them as
 * 0..1 fractions for drawing. beginDrag picks a thumb and records the start fraction and value.
 * dragTo then moves that thumb by the pointer's offset from that start, and endDrag or setRange
 * stops the drag. Non-finite inputs always throw.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

/** State for a slider with a lower and an upper thumb over a fixed finite range. */
public final class DualThumbSlider {
	public enum Thumb { LOWER, UPPER }

	private final double minimum;
	private final double maximum;
	private double lower;
	private double upper;
	/**
	 * Starting on UPPER means a first tie picks LOWER.
	 */
	private Thumb selected = Thumb.UPPER;
	private boolean dragging;
	private double dragStartFraction;
	private double dragStartValue;

	public DualThumbSlider(double minimum, double maximum, double lower, double upper) {
		// The span must also be finite: -Double.MAX_VALUE to Double.MAX_VALUE would overflow to
		// infinity and break every fraction.
		if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum <= minimum || !Double.isFinite(maximum - minimum)) {
			throw new IllegalArgumentException("Slider bounds must form a finite increasing range");
		}
		this.minimum = minimum;
		this.maximum = maximum;
		setRange(lower, upper);
	}

	public double lower() {
		return lower;
	}

	public double upper() {
		return upper;
	}

	public double lowerFraction() {
		return (lower - minimum) / (maximum - minimum);
	}

	public double upperFraction() {
		return (upper - minimum) / (maximum - minimum);
	}

	public Thumb selectedThumb() {
		return selected;
	}

	public boolean dragging() {
		return dragging;
	}

	/** Sets both endpoints, ordering them and clamping them into the bounds, and ends any drag. */
	public void setRange(double lower, double upper) {
		requireFinite(lower);
		requireFinite(upper);
		this.lower = Math.clamp(Math.min(lower, upper), minimum, maximum);
		this.upper = Math.clamp(Math.max(lower, upper), minimum, maximum);
		this.dragging = false;
	}

	public boolean setLower(double value) {
		requireFinite(value);
		// Clamping against upper keeps the thumbs ordered; false means the value did not change.
		double next = Math.clamp(value, minimum, upper);
		if (next == lower) return false;
		lower = next;
		return true;
	}

	public boolean setUpper(double value) {
		requireFinite(value);
		double next = Math.clamp(value, lower, maximum);
		if (next == upper) return false;
		upper = next;
		return true;
	}

	/** Picks the thumb closest to the fraction; near ties pick the thumb that is not selected. */
	public Thumb nearestThumb(double fraction) {
		requireFinite(fraction);
		double lowerDistance = Math.abs(fraction - lowerFraction());
		double upperDistance = Math.abs(fraction - upperFraction());
		// Within 1e-9 the thumbs count as tied, for example when they sit on the same spot, and
		// the unselected one is chosen so repeated clicks can reach either.
		if (Math.abs(lowerDistance - upperDistance) <= 1.0E-9) {
			return selected == Thumb.LOWER ? Thumb.UPPER : Thumb.LOWER;
		}
		return lowerDistance < upperDistance ? Thumb.LOWER : Thumb.UPPER;
	}

	/** Selects the nearest thumb and starts a drag, optionally moving the thumb to the pointer first. */
	public boolean beginDrag(double fraction, boolean jumpToPointer) {
		requireFinite(fraction);
		selected = nearestThumb(fraction);
		boolean changed = false;
		if (jumpToPointer) {
			// For range 0..10, fraction 0.25 gives 2.5; fractions outside 0..1 are clamped first.
			double value = minimum + Math.clamp(fraction, 0.0D, 1.0D) * (maximum - minimum);
			changed = selected == Thumb.LOWER ? setLower(value) : setUpper(value);
		}
		// Recorded after the optional jump, so the drag continues from where the thumb now is.
		dragStartFraction = Math.clamp(fraction, 0.0D, 1.0D);
		dragStartValue = selected == Thumb.LOWER ? lower : upper;
		dragging = true;
		return changed;
	}

	/** Moves the selected thumb relative to the drag start, scaled by sensitivity and snapped to step when positive. */
	public boolean dragTo(double fraction, double sensitivity, double step) {
		requireFinite(fraction);
		// Arguments are validated before the dragging check, so bad values throw even when no drag
		// is active.
		if (!Double.isFinite(sensitivity) || sensitivity <= 0.0D || !Double.isFinite(step) || step < 0.0D) {
			throw new IllegalArgumentException("Slider sensitivity must be positive and snapping must be nonnegative");
		}
		if (!dragging) return false;
		// For example, start fraction 0.2, start value 2, range 0..10, sensitivity 0.5 and pointer
		// 0.6 give 2 + 0.4*10*0.5 = 4. A step of 0.75 then snaps this to round(5.33)*0.75 = 3.75,
		// using multiples of step counted from zero.
		double value = dragStartValue + (Math.clamp(fraction, 0.0D, 1.0D) - dragStartFraction)
				* (maximum - minimum) * sensitivity;
		if (step > 0.0D) value = Math.round(value / step) * step;
		return selected == Thumb.LOWER ? setLower(value) : setUpper(value);
	}

	/** Ends the drag and reports whether one was in progress. */
	public boolean endDrag() {
		boolean previous = dragging;
		dragging = false;
		return previous;
	}

	private static void requireFinite(double value) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException("Slider values must be finite");
	}
}
