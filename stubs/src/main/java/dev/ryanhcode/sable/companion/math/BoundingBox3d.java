// Stand-in for Sable: a double box, written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3d implements BoundingBox3dc {
    public double minX;
    public double minY;
    public double minZ;
    public double maxX;
    public double maxY;
    public double maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public double minZ() {
        return minZ;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public double maxZ() {
        return maxZ;
    }

    public org.joml.Vector3d center(org.joml.Vector3d dest) {
        return dest.set((minX + maxX) / 2.0D, (minY + maxY) / 2.0D, (minZ + maxZ) / 2.0D);
    }

    /** The world box around this box placed by the pose, written into dest. */
    public BoundingBox3d transform(Pose3dc pose, BoundingBox3d dest) {
        return around(corner -> pose.transformPosition(corner, corner), dest);
    }

    /** The box around this box's eight corners, each moved by the step, written into dest (which may be this). */
    private BoundingBox3d around(java.util.function.Consumer<org.joml.Vector3d> step, BoundingBox3d dest) {
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        org.joml.Vector3d corner = new org.joml.Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
            step.accept(corner);
            min[0] = Math.min(min[0], corner.x);
            min[1] = Math.min(min[1], corner.y);
            min[2] = Math.min(min[2], corner.z);
            max[0] = Math.max(max[0], corner.x);
            max[1] = Math.max(max[1], corner.y);
            max[2] = Math.max(max[2], corner.z);
        }
        dest.minX = min[0];
        dest.minY = min[1];
        dest.minZ = min[2];
        dest.maxX = max[0];
        dest.maxY = max[1];
        dest.maxZ = max[2];
        return dest;
    }

    public BoundingBox3d(net.minecraft.world.phys.AABB box) {
        this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** This box taken from world space into the pose's local frame (the box around it), in place. */
    public BoundingBox3d transformInverse(Pose3dc pose) {
        return around(corner -> pose.transformPositionInverse(corner, corner), this);
    }
}
