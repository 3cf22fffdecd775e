/*
 * Records where along a strand's path a point is pinned, with an optional block position and
 * sub-level id for the block that holds it. The canonical constructor validates and normalizes
 * every field, so records built directly, through withOwner or by read follow the same rules.
 * write and read round-trip the record through NBT keys, and sample turns the stored arc-length
 * position into a point on a polyline.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public record StrandAnchor(
        UUID strandId,
        float pathPosition,
        @Nullable BlockPos ownerPos,
        @Nullable UUID ownerSubLevelId) {

    public StrandAnchor(
            UUID strandId,
            float pathPosition,
            @Nullable BlockPos ownerPos,
            @Nullable UUID ownerSubLevelId) {
        strandId = Objects.requireNonNull(strandId, "strandId");
        // Rejects NaN, infinities and negatives; zero is allowed and samples the first path point.
        if (!Float.isFinite(pathPosition) || pathPosition < 0.0F) {
            throw new IllegalArgumentException("Path position must be finite and nonnegative");
        }
        // Stores an immutable copy, so a mutable position passed in cannot change this record
        // afterwards.
        ownerPos = ownerPos == null ? null : ownerPos.immutable();
        // A sub-level id without an owner position is discarded, so a record never carries the id
        // alone.
        ownerSubLevelId = ownerPos == null ? null : ownerSubLevelId;
        this.strandId = strandId;
        this.pathPosition = pathPosition;
        this.ownerPos = ownerPos;
        this.ownerSubLevelId = ownerSubLevelId;
    }

    public StrandAnchor withOwner(BlockPos pos, @Nullable UUID subLevelId) {
        return new StrandAnchor(this.strandId, this.pathPosition, pos, subLevelId);
    }

    public void write(CompoundTag tag) {
        tag.putUUID("AnchorRopeUUID", this.strandId);
        tag.putFloat("AnchorPathPosition", this.pathPosition);
        if (this.ownerPos != null) {
            tag.putLong("AnchorOwnerPos", this.ownerPos.asLong());
        } else {
            // Removing absent fields keeps a reused tag from holding a stale owner left by an
            // earlier write.
            tag.remove("AnchorOwnerPos");
        }
        if (this.ownerSubLevelId != null) {
            tag.putUUID("AnchorOwnerSubLevelUUID", this.ownerSubLevelId);
        } else {
            tag.remove("AnchorOwnerSubLevelUUID");
        }
    }

    public static @Nullable StrandAnchor read(CompoundTag tag) {
        if (!tag.hasUUID("AnchorRopeUUID")) {
            return null;
        }
        float pathPosition = tag.getFloat("AnchorPathPosition");
        if (!Float.isFinite(pathPosition) || pathPosition < 0.0F) {
            return null;
        }
        BlockPos ownerPos = tag.contains("AnchorOwnerPos") ? BlockPos.of(tag.getLong("AnchorOwnerPos")) : null;
        UUID ownerSubLevelId = tag.hasUUID("AnchorOwnerSubLevelUUID") ? tag.getUUID("AnchorOwnerSubLevelUUID") : null;
        return new StrandAnchor(
                tag.getUUID("AnchorRopeUUID"),
                pathPosition,
                ownerPos,
                ownerSubLevelId);
    }

    /**
     * True only when an owner position is set, the owner is loaded, and the strand id it reports
     * differs from this one, with a null id counting as different. Unloaded or ownerless anchors
     * never count as broken.
     */
    public boolean isBroken(boolean ownerLoaded, @Nullable UUID ownedStrandId) {
        return this.ownerPos != null && ownerLoaded && !this.strandId.equals(ownedStrandId);
    }

    public @Nullable Vec3 sample(List<? extends Vector3dc> points) {
        return samplePath(points, this.pathPosition);
    }

    // Walks the polyline by arc length and interpolates within the segment containing pathPosition;
    // clamps to the last point when the position lies past the end.
    public static @Nullable Vec3 samplePath(List<? extends Vector3dc> points, float pathPosition) {
        if (points.isEmpty() || !Float.isFinite(pathPosition)) {
            return null;
        }
        double remaining = Math.max(0.0, pathPosition);
        Vector3dc start = points.getFirst();
        if (!isFinite(start)) {
            return null;
        }
        for (int index = 1; index < points.size(); ++index) {
            Vector3dc end = points.get(index);
            if (!isFinite(end)) {
                return null;
            }
            double length = start.distance(end);
            // Zero-length segments are skipped without using up distance, which avoids dividing by
            // zero in blend. Example: with points (0,0,0), (3,0,0) and (3,4,0) at position 5, the
            // first segment leaves 2, then blend 0.5 gives (3,2,0).
            if (length > 0.00000001) {
                if (remaining <= length) {
                    double blend = remaining / length;
                    return new Vec3(
                            start.x() + (end.x() - start.x()) * blend,
                            start.y() + (end.y() - start.y()) * blend,
                            start.z() + (end.z() - start.z()) * blend
                    );
                }
                remaining -= length;
            }
            start = end;
        }
        // A single-point list returns that point for any position.
        return new Vec3(start.x(), start.y(), start.z());
    }

    private static boolean isFinite(Vector3dc point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z());
    }
}
