// Stand-in for Create: an instance that spins about an axis, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;
import org.joml.Quaternionf;

public class RotatingInstance extends ColoredLitInstance {
    /** Turns the model from its own facing to where it points. */
    public final Quaternionf rotation = new Quaternionf();
    public float rotationalSpeed;
    public float rotationOffset;

    @Override
    public RotatingInstance colorRgb(int rgb) {
        super.colorRgb(rgb);
        return this;
    }

    public RotatingInstance setRotationalSpeed(float speed) {
        rotationalSpeed = speed;
        return this;
    }
}
