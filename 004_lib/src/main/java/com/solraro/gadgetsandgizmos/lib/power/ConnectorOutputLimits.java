/*
 * Stores a watt limit, a voltage and a polarity of -1 or +1 for each block face, falls back to
 * defaults for faces never set, and saves them to NBT and loads them back. Setters reject bad
 * input, and read replays saved values through those same setters.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import java.util.EnumMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

// Per-face output limits: watts, volts and polarity.
public final class ConnectorOutputLimits {
    public static final double DEFAULT_WATTS = 1_000.0;
    public static final double MAX_WATTS = 1_000_000_000.0;
    public static final double DEFAULT_VOLTS = 240.0;
    public static final double MAX_VOLTS = 1_000_000.0;

    /**
     * A face absent from a map uses the default, so only explicitly set faces are stored or
     * written.
     */
    private final EnumMap<Direction, Double> limits = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, Double> voltages = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, Integer> polarities = new EnumMap<>(Direction.class);

    public double watts(Direction face) { return limits.getOrDefault(face, DEFAULT_WATTS); }
    public double volts(Direction face) { return voltages.getOrDefault(face, DEFAULT_VOLTS); }

    // -1 or +1 per face.
    public int polarity(Direction face) { return polarities.getOrDefault(face, 1); }
    /**
     * For example, 240 volts with polarity -1 gives -240.
     */
    public double signedVolts(Direction face) { return volts(face) * polarity(face); }

    /**
     * On rejected input the setter returns false and leaves the earlier value in place.
     */
    public boolean setPolarity(Direction face, int sign) {
        if (face == null || (sign != -1 && sign != 1)) return false;
        polarities.put(face, sign);
        return true;
    }

    public boolean setWatts(Direction face, double watts) {
        // NaN, infinite, negative or over-maximum values are refused; zero is allowed.
        if (face == null || !Double.isFinite(watts) || watts < 0 || watts > MAX_WATTS) return false;
        limits.put(face, watts);
        return true;
    }

    public boolean setVolts(Direction face, double volts) {
        if (face == null || !Double.isFinite(volts) || volts < 0 || volts > MAX_VOLTS) return false;
        voltages.put(face, volts);
        return true;
    }

    /**
     * Clearing first makes faces missing from the tag return to defaults. Saved values that fail
     * validation are dropped the same way, so a bad entry reads back as the default. Watts sit at
     * the top level under each face name, while voltages and polarities sit in their own subtags.
     */
    public void read(CompoundTag tag) {
        limits.clear();
        voltages.clear();
        polarities.clear();
        for (Direction face : Direction.values()) if (tag.contains(face.getName())) setWatts(face, tag.getDouble(face.getName()));
        CompoundTag saved = tag.getCompound("Voltages");
        for (Direction face : Direction.values()) if (saved.contains(face.getName())) setVolts(face, saved.getDouble(face.getName()));
        CompoundTag signs = tag.getCompound("Polarities");
        for (Direction face : Direction.values()) if (signs.contains(face.getName())) setPolarity(face, signs.getInt(face.getName()));
    }

    /**
     * Only faces set explicitly are written, which keeps defaults out of the tag and lets read
     * restore them.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        limits.forEach((face, watts) -> tag.putDouble(face.getName(), watts));
        CompoundTag saved = new CompoundTag();
        voltages.forEach((face, volts) -> saved.putDouble(face.getName(), volts));
        tag.put("Voltages", saved);
        CompoundTag signs = new CompoundTag();
        polarities.forEach((face, sign) -> signs.putInt(face.getName(), sign));
        tag.put("Polarities", signs);
        return tag;
    }
}
