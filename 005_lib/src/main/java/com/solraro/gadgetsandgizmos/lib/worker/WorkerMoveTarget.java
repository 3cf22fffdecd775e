/*
 * Holds a worker's move target, normalising its fields in the constructor and converting it to and
 * from an NBT compound. It also has static helpers that parse user text into a position or UUID.
 */
package com.solraro.gadgetsandgizmos.lib.worker;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Move target of a worker, stored to and read from NBT. */
public record WorkerMoveTarget(
    Kind kind,
    @Nullable UUID id,
    @Nullable Vec3 position,
    String name,
    double stoppingDistance,
    boolean follow,
    long timeoutTicks
) {
    public WorkerMoveTarget {
        // These defaults keep every instance usable, including ones built from incomplete tags. A
        // null kind becomes POSITION, a null name becomes "", and a negative timeout becomes 0.
        kind = kind == null ? Kind.POSITION : kind;
        name = name == null ? "" : name.strip();
        // A stopping distance of 0.2 becomes 0.5, and NaN or infinity becomes 1.5.
        stoppingDistance = Double.isFinite(stoppingDistance) ? Math.max(0.5, stoppingDistance) : 1.5;
        timeoutTicks = Math.max(0L, timeoutTicks);
    }

    /** Accepts either a comma separated or whitespace separated coordinate triple. Whole X/Z values
     * become block centres. */
    public static @Nullable Vec3 parsePosition(String value) {
        if (value == null || value.isBlank()) return null;
        // Commas are turned into spaces before splitting on runs of whitespace, so "10, 64, -3"
        // splits into three parts.
        String[] parts = value.strip().replace(",", " ").split("\\s+");
        if (parts.length != 3) return null;
        try {
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double z = Double.parseDouble(parts[2]);
            // Double.parseDouble accepts text such as "NaN" and "Infinity", so those values are
            // rejected here.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
            // Only whole X and Z values are shifted, so "10 64 -3" gives (10.5, 64, -2.5) while Y
            // stays at 64 and 10.2 stays at 10.2.
            if (x == Math.floor(x)) x += 0.5;
            if (z == Math.floor(z)) z += 0.5;
            return new Vec3(x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing for blank or badly formed text.
     */
    public static @Nullable UUID parseId(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value.strip());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Absent id, absent position and an empty name are left out of the tag, so fromTag reads them
     * back as null, null and "".
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind.id());
        if (id != null) tag.putUUID("Id", id);
        if (position != null) {
            tag.putDouble("X", position.x);
            tag.putDouble("Y", position.y);
            tag.putDouble("Z", position.z);
        }
        if (!name.isEmpty()) tag.putString("Name", name);
        tag.putDouble("StoppingDistance", stoppingDistance);
        tag.putBoolean("Follow", follow);
        tag.putLong("Timeout", timeoutTicks);
        return tag;
    }

    public static WorkerMoveTarget fromTag(CompoundTag tag) {
        CompoundTag safe = tag == null ? new CompoundTag() : tag;
        // Only the presence of X decides whether a position exists; a missing Y or Z is read as 0.
        Vec3 position = safe.contains("X")
            ? new Vec3(safe.getDouble("X"), safe.getDouble("Y"), safe.getDouble("Z"))
            : null;
        return new WorkerMoveTarget(
            Kind.byId(safe.getString("Kind")),
            safe.hasUUID("Id") ? safe.getUUID("Id") : null,
            position,
            safe.getString("Name"),
            safe.contains("StoppingDistance") ? safe.getDouble("StoppingDistance") : 1.5D,
            safe.getBoolean("Follow"),
            safe.getLong("Timeout")
        );
    }

    public enum Kind {
        TARGET,
        PLAYER,
        ENTITY,
        POSITION,
        HOME;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matching ignores case and surrounding whitespace, and null or unknown ids fall back to
         * POSITION, the same default the record constructor uses.
         */
        public static Kind byId(String id) {
            if (id != null) {
                for (Kind kind : values()) if (kind.id().equalsIgnoreCase(id.strip())) return kind;
            }
            return POSITION;
        }
    }
}
