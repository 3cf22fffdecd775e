package com.solraro.gadgetsandgizmos.lib.power;

import java.util.EnumMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/** Per-face output wattage caps and voltages. */
public final class ConnectorOutputLimits {
    public static final double DEFAULT_WATTS = 1000.0;
    public static final double MAX_WATTS = 1_000_000_000.0;
    public static final double DEFAULT_VOLTS = 240.0;
    public static final double MAX_VOLTS = 1_000_000.0;
    /**
     * Faces absent from either map use the defaults; only faces set explicitly are written.
     */
    private final EnumMap<Direction, Double> limits = new EnumMap<>(Direction.class);
    private final EnumMap<Direction, Double> voltages = new EnumMap<>(Direction.class);

    public double watts(Direction face) { return limits.getOrDefault(face, DEFAULT_WATTS); }
    public double volts(Direction face) { return voltages.getOrDefault(face, DEFAULT_VOLTS); }

    /** Sets a face's wattage cap; returns false for a null face or a value that is not finite or outside 0..MAX_WATTS. */
    public boolean setWatts(Direction face, double watts) {
        if (face == null || !Double.isFinite(watts) || watts < 0.0 || watts > MAX_WATTS) return false;
        limits.put(face, watts);
        return true;
    }

    /** Sets a face's voltage; returns false for a null face or a value that is not finite or outside 0..1e6 V. */
    public boolean setVolts(Direction face, double volts) {
        if (face == null || !Double.isFinite(volts) || volts < 0.0 || volts > MAX_VOLTS) return false;
        voltages.put(face, volts);
        return true;
    }

    /**
     * Replaces all values; entries outside the allowed range or not finite are skipped, so those
     * faces fall back to defaults.
     */
    public void read(CompoundTag tag) {
        limits.clear();
        voltages.clear();
        for (Direction face : Direction.values()) {
            // Wattages are keyed by face name at the top level; voltages sit under the nested
            // "Voltages" tag.
            if (tag.contains(face.getName())) setWatts(face, tag.getDouble(face.getName()));
        }
        // A missing "Voltages" tag reads as empty, leaving every voltage at its default.
        CompoundTag networks = tag.getCompound("Voltages");
        for (Direction face : Direction.values()) {
            if (networks.contains(face.getName())) setVolts(face, networks.getDouble(face.getName()));
        }
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        limits.forEach((face, watts) -> tag.putDouble(face.getName(), watts));
        CompoundTag networks = new CompoundTag();
        voltages.forEach((face, volts) -> networks.putDouble(face.getName(), volts));
        tag.put("Voltages", networks);
        return tag;
    }
}
