// Stand-in for Minecraft: an integer vector, written from this project's calls; not the real API.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX();
        double dy = y - other.getY();
        double dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(x - other.getX()) + Math.abs(y - other.getY()) + Math.abs(z - other.getZ());
    }

    public int get(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.getY()) {
            return Integer.compare(y, other.getY());
        }
        return z != other.getZ() ? Integer.compare(z, other.getZ()) : Integer.compare(x, other.getX());
    }

    @Override
    public String toString() {
        // This gives "[1, 2, 3]" for (1, 2, 3), unlike Minecraft, whose Vec3i gives the
        // field-labelled form "Vec3i{x=1, y=2, z=3}".
        return "[" + x + ", " + y + ", " + z + "]";
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }

    public boolean closerThan(Vec3i other, double distance) {
        return distSqr(other) < distance * distance;
    }

    /** The squared distance from this block's centre to a point. */
    public double distToCenterSqr(net.minecraft.core.Position pos) {
        double dx = getX() + 0.5D - pos.x();
        double dy = getY() + 0.5D - pos.y();
        double dz = getZ() + 0.5D - pos.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerToCenterThan(net.minecraft.core.Position pos, double distance) {
        return distToCenterSqr(pos) < distance * distance;
    }
}
