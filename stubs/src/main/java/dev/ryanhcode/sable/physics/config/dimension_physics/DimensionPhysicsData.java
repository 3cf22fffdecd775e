// Stand-in for Sable: a dimension's physics settings (gravity, air pressure), written from this project's calls; not the real API.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class DimensionPhysicsData {
    /** The gravity acceleration at a point; the stand-in gives every dimension the same downward pull. */
    public static Vector3d getGravity(Level level, Vector3dc position) {
        return new Vector3d(0.0, -9.81, 0.0);
    }

    /** The air pressure at a point (1 at sea level); the stand-in has the same everywhere. */
    public static double getAirPressure(Level level, Vector3dc position) {
        return 1.0;
    }
}
