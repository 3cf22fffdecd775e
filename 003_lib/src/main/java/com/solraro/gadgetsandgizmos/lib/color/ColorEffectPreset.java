/*
 * Holds an immutable color effect setting: a mode, a fallback RGB color, 2 to 16 sorted color
 * stops, and animation and additive flags. Every constructor and with- method ends in the
 * five-argument constructor, which masks colors to 24 bits, sorts the stops, pins the end stops to
 * 0 and 1 and rejects repeated positions. samplePosition turns a 0..1 position into a color by
 * walking the stops, and sample derives that position from time and per-item offsets. write and
 * read, joined through CODEC, store the preset as NBT.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record ColorEffectPreset(Mode mode, int color, List<Stop> stops, boolean animated, boolean additive) {
    public static final int MIN_STOPS = 2;
    public static final int MAX_STOPS = 16;

    public enum Mode { DEFAULT, SOLID, GRADIENT, CYCLE }

    /**
     * Positions outside 0..1 are clamped rather than rejected, and only the low 24 bits of the
     * color are kept, so any alpha is dropped.
     */
    public record Stop(float position, int color) {
        public Stop {
            if (!Float.isFinite(position)) throw new IllegalArgumentException("Color stop position must be finite");
            position = Math.clamp(position, 0.0f, 1.0f);
            color &= 0xffffff;
        }
    }

    public static final List<Stop> DEFAULT_STOPS = List.of(new Stop(0.0f, 0xffffff), new Stop(1.0f, 0x000000));
    /**
     * Going through the three-argument constructor makes DEFAULT animated and not additive.
     */
    public static final ColorEffectPreset DEFAULT = new ColorEffectPreset(Mode.DEFAULT, 0xffffff, DEFAULT_STOPS);
    /**
     * Decoding goes through read, so a tag that read rejects yields DEFAULT rather than a decode
     * failure.
     */
    public static final Codec<ColorEffectPreset> CODEC = CompoundTag.CODEC.xmap(ColorEffectPreset::read, ColorEffectPreset::write);

    public ColorEffectPreset(Mode mode, int color, List<Stop> stops) {
        this(mode, color, stops, true);
    }

    public ColorEffectPreset(Mode mode, int color, List<Stop> stops, boolean animated) {
        this(mode, color, stops, animated, false);
    }

    public ColorEffectPreset(Mode mode, int color, List<Stop> stops, boolean animated, boolean additive) {
        // The stop count is checked before anything else, so a list that is empty or longer than
        // 16 fails here.
        if (mode == null || stops == null || stops.size() < MIN_STOPS || stops.size() > MAX_STOPS) throw new IllegalArgumentException("A color preset needs 2 to 16 stops");
        color &= 0xffffff;
        var sorted = new ArrayList<>(stops);
        sorted.sort(Comparator.comparingDouble(Stop::position));
        // The end stops are moved to exactly 0 and 1 after sorting and keep their colors, so stops
        // at 0.2 and 0.7 become 0 and 1.
        sorted.set(0, new Stop(0.0f, sorted.getFirst().color()));
        sorted.set(sorted.size() - 1, new Stop(1.0f, sorted.getLast().color()));
        // Because the ends are pinned first, two stops that share the lowest position collide here
        // and throw, as do any equal interior positions.
        for (int i = 1; i < sorted.size(); i++) if (sorted.get(i).position() <= sorted.get(i - 1).position()) throw new IllegalArgumentException("Color stops must have distinct positions");
        // The sorted list is copied into an unmodifiable list, so the record's stops cannot change
        // after this check.
        stops = List.copyOf(sorted);
        this.mode = mode;
        this.color = color;
        this.stops = stops;
        this.animated = animated;
        this.additive = additive;
    }

    public boolean active() { return mode != Mode.DEFAULT; }
    public boolean usesStops() { return mode == Mode.GRADIENT || mode == Mode.CYCLE; }

    public ColorEffectPreset withMode(Mode value) { return new ColorEffectPreset(value, color, stops, animated, additive); }
    public ColorEffectPreset withColor(int value) { return new ColorEffectPreset(mode, value, stops, animated, additive); }
    public ColorEffectPreset withAnimated(boolean value) { return new ColorEffectPreset(mode, color, stops, value, additive); }
    public ColorEffectPreset withAdditive(boolean value) { return new ColorEffectPreset(mode, color, stops, animated, value); }

    public static ColorEffectPreset fromColors(List<Integer> colors, boolean additive) {
        if (colors.size() > MAX_STOPS) throw new IllegalArgumentException("A color preset accepts at most 16 colors");
        // An empty list gives the inactive DEFAULT mode, and a list whose colors are all equal
        // after masking gives SOLID.
        if (colors.isEmpty()) return DEFAULT.withAdditive(additive);
        int first = colors.getFirst() & 0xffffff;
        if (colors.stream().allMatch(color -> (color & 0xffffff) == first)) return DEFAULT.withMode(Mode.SOLID).withColor(first).withAdditive(additive);
        var stops = new ArrayList<Stop>(colors.size());
        // Stops are spaced evenly, so three colors land at 0, 0.5 and 1. A single color never gets
        // here because it already returned as SOLID, so the divisor is at least 1.
        for (int i = 0; i < colors.size(); i++) stops.add(new Stop((float) i / (colors.size() - 1), colors.get(i)));
        return new ColorEffectPreset(Mode.GRADIENT, first, stops).withAdditive(additive);
    }

    public int samplePosition(float progress) {
        if (!usesStops()) return color;
        // NaN or infinite progress falls back to 0.
        progress = Float.isFinite(progress) ? Math.clamp(progress, 0.0f, 1.0f) : 0.0f;
        Stop start = stops.getFirst();
        for (int i = 1; i < stops.size(); i++) {
            Stop end = stops.get(i);
            // Finds the first stop at or past progress and blends toward it from the previous
            // stop. With white at 0 and black at 1, progress 0.25 passes fraction 0.25 to
            // ColorGradient.blend.
            if (progress <= end.position() && end.position() > start.position()) {
                float fraction = (progress - start.position()) / (end.position() - start.position());
                return ColorGradient.blend(start.color(), end.color(), fraction);
            }
            start = end;
        }
        return start.color();
    }

    public int sample(double time, float localProgress, int perchIndex) {
        if (!usesStops()) return color;
        // A non-animated gradient is a fixed spread along localProgress. CYCLE ignores the
        // animated flag.
        if (mode == Mode.GRADIENT && !animated) return samplePosition(localProgress);
        // Time adds one full pass every 240 units, and a gradient adds offsets from localProgress
        // and perchIndex. In CYCLE mode at time 300, progress is 1.25, which wraps to 0.25 on the
        // next line.
        double progress = time / 240.0 + (mode == Mode.GRADIENT ? localProgress * 0.9 + perchIndex * 0.008 : 0.0);
        return samplePosition((float) (progress - Math.floor(progress)));
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        tag.putString("Mode", mode.name());
        tag.putInt("Color", color);
        tag.putBoolean("Animated", animated);
        tag.putBoolean("Additive", additive);
        var list = new ListTag();
        for (Stop stop : stops) {
            var item = new CompoundTag();
            item.putFloat("Position", stop.position);
            item.putInt("Color", stop.color);
            list.add(item);
        }
        tag.put("Stops", list);
        return tag;
    }

    public static ColorEffectPreset read(CompoundTag tag) {
        // A null tag or a missing Mode gives DEFAULT. An unknown mode name makes valueOf throw,
        // and bad stops make the constructor throw; both are caught below and return DEFAULT.
        if (tag == null || !tag.contains("Mode")) return DEFAULT;
        try {
            Mode mode = Mode.valueOf(tag.getString("Mode"));
            var list = tag.getList("Stops", Tag.TAG_COMPOUND);
            if (list.size() < MIN_STOPS || list.size() > MAX_STOPS) return DEFAULT;
            var stops = new ArrayList<Stop>();
            for (int i = 0; i < list.size(); i++) {
                var item = list.getCompound(i);
                stops.add(new Stop(item.getFloat("Position"), item.getInt("Color")));
            }
            // Animated defaults to true when the key is absent, which matches the shorter
            // constructors.
            return new ColorEffectPreset(mode, tag.getInt("Color"), stops, !tag.contains("Animated") || tag.getBoolean("Animated"), tag.getBoolean("Additive"));
        } catch (IllegalArgumentException ignored) { return DEFAULT; }
    }
}
