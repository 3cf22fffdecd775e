// Stand-in for Sable: reading and writing Sable values on network buffers, written from this project's calls; not the real API.
package dev.ryanhcode.sable.util;

public final class SableBufferUtils {
    private SableBufferUtils() {
    }

    public static dev.ryanhcode.sable.companion.math.BoundingBox3i read(io.netty.buffer.ByteBuf buf,
            dev.ryanhcode.sable.companion.math.BoundingBox3i into) {
        return into.set(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void write(io.netty.buffer.ByteBuf buf, dev.ryanhcode.sable.companion.math.BoundingBox3ic bounds) {
        buf.writeInt(bounds.minX()).writeInt(bounds.minY()).writeInt(bounds.minZ());
        buf.writeInt(bounds.maxX()).writeInt(bounds.maxY()).writeInt(bounds.maxZ());
    }

    /** Reads a pose as write wrote it (position, orientation, rotation point) into the given pose. */
    public static dev.ryanhcode.sable.companion.math.Pose3d read(io.netty.buffer.ByteBuf buf, dev.ryanhcode.sable.companion.math.Pose3d into) {
        into.position().set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        into.orientation().set(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        into.rotationPoint().set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return into;
    }

    /** A pose as its position, orientation and rotation point, in doubles. */
    public static void write(io.netty.buffer.ByteBuf buf, dev.ryanhcode.sable.companion.math.Pose3dc pose) {
        buf.writeDouble(pose.position().x()).writeDouble(pose.position().y()).writeDouble(pose.position().z());
        buf.writeDouble(pose.orientation().x()).writeDouble(pose.orientation().y()).writeDouble(pose.orientation().z()).writeDouble(pose.orientation().w());
        buf.writeDouble(pose.rotationPoint().x()).writeDouble(pose.rotationPoint().y()).writeDouble(pose.rotationPoint().z());
    }
}
