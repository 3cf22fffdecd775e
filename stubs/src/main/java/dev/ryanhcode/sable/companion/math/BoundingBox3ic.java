// Stand-in for Sable: a read-only inclusive integer box, written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Whether the block position lies in the box (bounds inclusive). */
    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    /** Whether the point lies in the box (its blocks span min to max + 1). */
    default boolean contains(org.joml.Vector3dc point) {
        return point.x() >= minX() && point.x() < maxX() + 1 && point.y() >= minY() && point.y() < maxY() + 1
                && point.z() >= minZ() && point.z() < maxZ() + 1;
    }
}
