// Stand-in for Sable: a read-only inclusive integer box, written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
