/*
 * Converts a Vec3 to and from a compound tag holding X, Y and Z doubles, and a list of points to
 * and from a list tag of such compounds. When reading, at most limit entries are taken, and a
 * negative limit reads nothing.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/** Small NBT codecs for spline waypoints. */
public final class WaypointSplineData {
    private WaypointSplineData() {}

    public static CompoundTag vector(Vec3 value) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", value.x);
        tag.putDouble("Y", value.y);
        tag.putDouble("Z", value.z);
        return tag;
    }

    public static Vec3 vector(CompoundTag tag) {
        return new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    public static ListTag points(List<Vec3> points) {
        ListTag tag = new ListTag();
        points.forEach(point -> tag.add(vector(point)));
        return tag;
    }

    public static List<Vec3> readPoints(ListTag tag, int limit) {
        List<Vec3> points = new ArrayList<>();
        // The bound is the smaller of the tag size and the limit, with the limit floored at zero,
        // so a limit of 3 on a five-entry list reads entries 0 to 2 only.
        for (int i = 0; i < Math.min(tag.size(), Math.max(0, limit)); i++) {
            points.add(vector(tag.getCompound(i)));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot change the loaded points.
        return List.copyOf(points);
    }
}
