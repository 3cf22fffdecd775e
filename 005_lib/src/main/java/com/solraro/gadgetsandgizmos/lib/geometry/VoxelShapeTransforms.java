package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Transforms of block shapes. */
public final class VoxelShapeTransforms {
    private VoxelShapeTransforms() {
    }

    /**
     * The shape turned by the rotation about the pivot: each box is replaced by the box around its
     * eight turned corners, which is exact for quarter turns and a tight cover otherwise.
     */
    public static VoxelShape rotate(VoxelShape shape, Quaterniondc rotation, Vec3 pivot) {
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
            for (int corner = 0; corner < 8; corner++) {
                Vector3d point = rotation.transform(new Vector3d(
                        ((corner & 1) == 0 ? box.minX : box.maxX) - pivot.x,
                        ((corner & 2) == 0 ? box.minY : box.maxY) - pivot.y,
                        ((corner & 4) == 0 ? box.minZ : box.maxZ) - pivot.z));
                minX = Math.min(minX, point.x);
                minY = Math.min(minY, point.y);
                minZ = Math.min(minZ, point.z);
                maxX = Math.max(maxX, point.x);
                maxY = Math.max(maxY, point.y);
                maxZ = Math.max(maxZ, point.z);
            }
            // Rounding noise from the turn is snapped away so quarter turns land on exact planes.
            result = Shapes.or(result, Shapes.create(new AABB(snap(minX + pivot.x), snap(minY + pivot.y), snap(minZ + pivot.z),
                    snap(maxX + pivot.x), snap(maxY + pivot.y), snap(maxZ + pivot.z))));
        }
        return result;
    }

    private static double snap(double value) {
        double rounded = Math.rint(value * 1.0E6) / 1.0E6;
        return Math.abs(rounded - value) < 1.0E-9 ? rounded : value;
    }
}
