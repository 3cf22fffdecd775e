/*
 * Holds a coordinate frame as an origin plus three axis vectors, and re-expresses points and
 * directions given in this frame using another frame's origin and axes. write stores each vector
 * as numbered X/Y/Z doubles, with index 0 for the origin and then the x, y and z axes. read
 * rebuilds the frame from those keys, returning null when a key is missing, a value is non-finite,
 * or the axes are not unit length or not mutually perpendicular.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public record ScmGeometryFrame(Vec3 origin, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
    public ScmGeometryFrame withOrigin(final Vec3 origin) {
        return new ScmGeometryFrame(origin, this.xAxis, this.yAxis, this.zAxis);
    }

    public CompoundTag write() {
        final CompoundTag tag = new CompoundTag();
        final Vec3 values[] = {this.origin, this.xAxis, this.yAxis, this.zAxis};
        for (int i = 0; i < values.length; ++i) {
            tag.putDouble("X" + i, values[i].x);
            tag.putDouble("Y" + i, values[i].y);
            tag.putDouble("Z" + i, values[i].z);
        }
        return tag;
    }

    public static ScmGeometryFrame read(final CompoundTag tag) {
        final Vec3 values[] = new Vec3[4];
        for (int i = 0; i < values.length; ++i) {
            if (!tag.contains("X" + i, Tag.TAG_ANY_NUMERIC) || !tag.contains("Y" + i, Tag.TAG_ANY_NUMERIC) || !tag.contains("Z" + i, Tag.TAG_ANY_NUMERIC)) {
                return null;
            }
            final Vec3 value = new Vec3(tag.getDouble("X" + i), tag.getDouble("Y" + i), tag.getDouble("Z" + i));
            if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
                return null;
            }
            values[i] = value;
        }

        // Only the three axes must have squared length within 0.0001 of 1, so the origin at index
        // 0 is skipped.
        for (int i = 1; i < 4; ++i) {
            if (Math.abs(values[i].lengthSqr() - 1.0) > 0.0001) {
                return null;
            }
        }
        // Pairwise dot products near zero mean the axes are mutually perpendicular.
        if (Math.abs(values[1].dot(values[2])) > 0.0001 || Math.abs(values[1].dot(values[3])) > 0.0001 || Math.abs(values[2].dot(values[3])) > 0.0001) {
            return null;
        }
        return new ScmGeometryFrame(values[0], values[1], values[2], values[3]);
    }

    /**
     * Takes the offset from this origin, maps it with directionIn and adds it to local's origin.
     */
    public Vec3 positionIn(final ScmGeometryFrame local, final Vec3 position) {
        return local.origin.add(this.directionIn(local, position.subtract(this.origin)));
    }

    /**
     * Reads the direction's components along this frame's axes and rebuilds it from the same
     * components on local's axes. For example, if this x axis is (1,0,0) and local's x axis is
     * (0,0,1), then (2,0,0) becomes (0,0,2).
     */
    public Vec3 directionIn(final ScmGeometryFrame local, final Vec3 direction) {
        return local.xAxis.scale(direction.dot(this.xAxis))
                .add(local.yAxis.scale(direction.dot(this.yAxis)))
                .add(local.zAxis.scale(direction.dot(this.zAxis)));
    }
}
