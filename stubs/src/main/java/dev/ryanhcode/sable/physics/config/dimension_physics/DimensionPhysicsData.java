// Stand-in for Sable: a dimension's physics settings (gravity, air pressure), written from this project's calls; not the real API.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class DimensionPhysicsData {
    private static final DimensionPhysicsData DEFAULT = new DimensionPhysicsData(java.util.Optional.of(1.0D));
    private final java.util.Optional<Double> basePressure;

    public DimensionPhysicsData(java.util.Optional<Double> basePressure) {
        this.basePressure = basePressure;
    }

    /** The settings of the level's dimension; the stand-in has no per-dimension data and answers the default. */
    public static DimensionPhysicsData of(Level level) {
        return DEFAULT;
    }

    /** The settings used where a dimension sets nothing: base pressure 1. */
    public static DimensionPhysicsData getDefault(Level level) {
        return DEFAULT;
    }

    /** The sea-level air pressure this dimension sets, if it sets one. */
    public java.util.Optional<Double> basePressure() {
        return basePressure;
    }

    /** The dimension's gravity acceleration (the same everywhere in the stand-in). */
    public static Vector3d getGravity(Level level) {
        return new Vector3d(0.0, -9.81, 0.0);
    }

    /** The gravity acceleration at a point; the stand-in gives every dimension the same downward pull. */
    public static Vector3d getGravity(Level level, Vector3dc position) {
        return new Vector3d(0.0, -9.81, 0.0);
    }

    /** The air pressure at a point (1 at sea level); the stand-in has the same everywhere. */
    public static double getAirPressure(Level level, Vector3dc position) {
        return 1.0;
    }
}
