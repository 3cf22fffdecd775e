/*
 * A mutable editing session over an immutable preset: every change builds a new ColorEffectPreset
 * from a copied stop list, and selected indexes into that list. Stops stay sorted by position. The
 * first and last stops are endpoints that remove and move refuse to touch. New stops take
 * preset.samplePosition at their position as their color.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.ArrayList;

public final class ColorStopEditor {
    private ColorEffectPreset preset;
    /**
     * Starts on index 1, the first stop after the start endpoint; reset returns here too.
     */
    private int selected = 1;

    public ColorStopEditor(ColorEffectPreset preset) {
        this.preset = preset;
    }

    public ColorEffectPreset preset() {
        return preset;
    }

    public int selected() {
        return selected;
    }

    public void select(int index) {
        // Out-of-range indexes are pulled to the nearest end rather than rejected.
        selected = Math.clamp(index, 0, preset.stops().size() - 1);
    }

    public void mode(ColorEffectPreset.Mode mode) {
        preset = preset.withMode(mode);
    }

    public void animated(boolean value) {
        preset = preset.withAnimated(value);
    }

    public void additive(boolean value) {
        preset = preset.withAdditive(value);
    }

    public void reset() {
        preset = ColorEffectPreset.DEFAULT;
        selected = 1;
    }

    public void color(int rgb) {
        // Without stops, a picked color switches the preset to a single solid color instead of
        // editing a stop.
        if (!preset.usesStops()) {
            preset = preset.withMode(ColorEffectPreset.Mode.SOLID).withColor(rgb);
            return;
        }
        ArrayList<ColorEffectPreset.Stop> stops = new ArrayList<>(preset.stops());
        stops.set(selected, new ColorEffectPreset.Stop(stops.get(selected).position(), rgb));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(),
            preset.additive());
    }

    public boolean add() {
        // Caps the gradient at 16 stops.
        if (preset.stops().size() >= 16) return false;
        // Insert the new stop in the middle of the widest gap
        int gap = 0;
        float size = -1;
        for (int idx = 0; idx < preset.stops().size() - 1; idx++) {
            float distance = preset.stops().get(idx + 1).position()
                - preset.stops().get(idx).position();
            // The strict comparison keeps the first of equally wide gaps. With stops at 0, .25 and
            // 1, the gap from .25 to 1 wins, so the new stop lands at .625 and becomes index 2.
            if (distance > size) {
                gap = idx;
                size = distance;
            }
        }
        ArrayList<ColorEffectPreset.Stop> stops = new ArrayList<>(preset.stops());
        float position = (stops.get(gap).position() + stops.get(gap + 1).position()) / 2;
        selected = gap + 1;
        stops.add(selected,
            new ColorEffectPreset.Stop(position, preset.samplePosition(position)));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(),
            preset.additive());
        return true;
    }

    public boolean remove() {
        if (preset.stops().size() <= 2 || selected == 0
            || selected == preset.stops().size() - 1) return false;
        ArrayList<ColorEffectPreset.Stop> stops = new ArrayList<>(preset.stops());
        stops.remove(selected);
        // Keeps the selection on an interior stop: removing index 2 of four stops leaves three and
        // selects index 1.
        selected = Math.min(selected, stops.size() - 2);
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(),
            preset.additive());
        return true;
    }

    public boolean add(float position) {
        if (!Float.isFinite(position) || preset.stops().size() >= 16)
            return false;
        float val = Math.clamp(position, 0, 1);
        for (int idx = 0; idx < preset.stops().size(); idx++)
            if (Math.abs(preset.stops().get(idx).position() - val) < .001F) {
                select(idx);
                return false;
            }
        ArrayList<ColorEffectPreset.Stop> stops = new ArrayList<>(preset.stops());
        int idx = 0;
        while (idx < stops.size() && stops.get(idx).position() < val) idx++;
        stops.add(idx, new ColorEffectPreset.Stop(val, preset.samplePosition(val)));
        selected = idx;
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(),
            preset.additive());
        return true;
    }

    public boolean move(float position) {
        if (selected == 0 || selected == preset.stops().size() - 1 || !Float.isFinite(position))
            return false;
        ArrayList<ColorEffectPreset.Stop> stops = new ArrayList<>(preset.stops());
        float previous = stops.get(selected - 1).position(),
            next = stops.get(selected + 1).position();
        // The margin keeps the stop strictly between its neighbours. With neighbours at .2 and .4
        // it moves only within .201 to .399. A gap narrower than .004 shrinks the margin to a
        // quarter of the gap.
        float margin = Math.min(.001F, (next - previous) / 4);
        float value = Math.clamp(position, previous + margin, next - margin);
        stops.set(selected, new ColorEffectPreset.Stop(value, stops.get(selected).color()));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(),
            preset.additive());
        return true;
    }
}
