/*
 * Edits a ColorEffectPreset one step at a time while tracking a selected stop index, which starts
 * at the second stop. Each edit builds a new preset through the validating constructor and
 * replaces the held one. Interior stops can be added, removed and moved, but the end stops can
 * only be recolored.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.ArrayList;

public final class ColorStopEditor {
    private ColorEffectPreset preset;
    private int selected = 1;

    public ColorStopEditor(ColorEffectPreset preset) { this.preset = preset; }

    public ColorEffectPreset preset() { return preset; }
    public int selected() { return selected; }

    public void select(int index) { selected = Math.clamp(index, 0, preset.stops().size() - 1); }

    public void mode(ColorEffectPreset.Mode mode) { preset = preset.withMode(mode); }
    public void animated(boolean value) { preset = preset.withAnimated(value); }
    public void additive(boolean value) { preset = preset.withAdditive(value); }
    public void reset() { preset = ColorEffectPreset.DEFAULT; selected = 1; }

    public void color(int rgb) {
        // Outside GRADIENT and CYCLE, the picked color becomes a solid color, so choosing a color
        // switches DEFAULT to SOLID.
        if (!preset.usesStops()) { preset = preset.withMode(ColorEffectPreset.Mode.SOLID).withColor(rgb); return; }
        var stops = new ArrayList<>(preset.stops());
        stops.set(selected, new ColorEffectPreset.Stop(stops.get(selected).position(), rgb));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(), preset.additive());
    }

    public boolean add() {
        if (preset.stops().size() >= ColorEffectPreset.MAX_STOPS) return false;
        int slot = 0;
        float largest = -1.0f;
        // Finds the widest gap between neighbouring stops, and the strict comparison keeps the
        // earliest gap on ties. With stops at 0 and 1, the new stop goes at 0.5 and becomes the
        // selected stop.
        for (int i = 0; i < preset.stops().size() - 1; i++) {
            float gap = preset.stops().get(i + 1).position() - preset.stops().get(i).position();
            if (gap > largest) { largest = gap; slot = i; }
        }
        var stops = new ArrayList<>(preset.stops());
        float position = (stops.get(slot).position() + stops.get(slot + 1).position()) / 2.0f;
        selected = slot + 1;
        // The new stop takes the color already shown at its position, so the gradient looks the
        // same until the stop is edited.
        stops.add(selected, new ColorEffectPreset.Stop(position, preset.samplePosition(position)));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(), preset.additive());
        return true;
    }

    public boolean remove() {
        if (preset.stops().size() <= ColorEffectPreset.MIN_STOPS || selected == 0 || selected == preset.stops().size() - 1) return false;
        var stops = new ArrayList<>(preset.stops());
        stops.remove(selected);
        // Removing the last interior stop moves the selection back to the new last interior stop.
        // For example, removing index 2 of four stops leaves index 1 selected.
        selected = Math.min(selected, stops.size() - 2);
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(), preset.additive());
        return true;
    }

    public boolean move(float position) {
        if (selected == 0 || selected == preset.stops().size() - 1 || !Float.isFinite(position)) return false;
        var stops = new ArrayList<>(preset.stops());
        float previous = stops.get(selected - 1).position();
        float next = stops.get(selected + 1).position();
        // Keeps the stop just inside its neighbours so that positions stay distinct for the
        // constructor. Between 0.2 and 0.5, the allowed range is 0.201 to 0.499.
        float gap = Math.min(0.001f, (next - previous) / 4.0f);
        position = Math.clamp(position, previous + gap, next - gap);
        stops.set(selected, new ColorEffectPreset.Stop(position, stops.get(selected).color()));
        preset = new ColorEffectPreset(preset.mode(), preset.color(), stops, preset.animated(), preset.additive());
        return true;
    }
}
