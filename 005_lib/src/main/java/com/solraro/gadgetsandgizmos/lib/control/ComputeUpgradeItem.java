/*
 * Item that carries fixed hardware stats for a compute upgrade: its kind, tier, capacity, core
 * count and color, all set once in the constructor. The enabled state is not stored. It is read
 * from a supplier on every call, so it can change while the item exists.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.world.item.Item;

public class ComputeUpgradeItem extends Item {
    public enum Kind {
        CPU,
        RAM,
        SSD,
        MINIDISK
    }

    private final Kind kind;
    private final int tier;
    private final long capacity;
    private final int cores;
    private final int color;
    private final BooleanSupplier enabled;

    public ComputeUpgradeItem(Properties properties, Kind kind, int tier, long capacity, int color, BooleanSupplier enabled) {
        // Convenience form that fixes the core count at one, so it always passes the core check.
        this(properties, kind, tier, capacity, 1, color, enabled);
    }

    public ComputeUpgradeItem(Properties properties, Kind kind, int tier, long capacity, int cores, int color, BooleanSupplier enabled) {
        super(properties);
        // Zero or negative core counts are refused, so cores() is always at least one; kind and
        // the enabled supplier must also be non-null.
        if (cores < 1) {
            throw new IllegalArgumentException("Hardware needs at least one core");
        }
        this.kind = Objects.requireNonNull(kind);
        this.tier = tier;
        this.capacity = capacity;
        this.cores = cores;
        this.color = color;
        this.enabled = Objects.requireNonNull(enabled);
    }

    public Kind kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    public long capacity() {
        return capacity;
    }

    public int cores() {
        return cores;
    }

    public int color() {
        return color;
    }

    /**
     * Calls the supplier each time; ComputeVolumeCache compares this live value against the value
     * it recorded to notice a flip.
     */
    public boolean enabled() {
        return enabled.getAsBoolean();
    }

    /**
     * Only SSD and MINIDISK count as media; CPU and RAM do not.
     */
    public boolean media() {
        return kind == Kind.SSD || kind == Kind.MINIDISK;
    }
}
