// Stand-in for Flywheel: an instance with a colour and a pose matrix, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;

public class TransformedInstance implements Instance, FlatLit {
    public int light;

    @Override
    public TransformedInstance light(int packedLight) {
        light = packedLight;
        return this;
    }

    public final Matrix4f pose = new Matrix4f();
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    private boolean deleted;

    public TransformedInstance color(byte red, byte green, byte blue, byte alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    /** Turns about the axis through the block centre (0.5, 0.5, 0.5). */
    public TransformedInstance rotateCentered(float radians, Direction axis) {
        pose.translate(0.5F, 0.5F, 0.5F)
                .rotate(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ())
                .translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    /**
     * Empty in this stub, unlike Flywheel, where it queues the changed data for upload.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Only sets a flag here; Flywheel removes the instance from its instancer.
     */
    @Override
    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
