// Stand-in for Sable: a read-only double box, written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default boolean intersects(BoundingBox3dc o) {
        return minX() <= o.maxX() && maxX() >= o.minX() && minY() <= o.maxY() && maxY() >= o.minY() && minZ() <= o.maxZ() && maxZ() >= o.minZ();
    }
}
