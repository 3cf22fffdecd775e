package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;


import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The control modes addons register, by serialized id: the path of a library id ("car"), or the
 * full "namespace:path" of any other. An unknown id resolves to the built-in airship mode, which
 * flies straight at the target in three dimensions.
 */
public final class ScmControlModeRegistry {
    private static final String NAMESPACE = "gadgetsngizmos";
    private static final Map<String, ScmControlMode> MODES = new LinkedHashMap<>();
    public static final ScmControlMode AIRSHIP = new Airship();

    private ScmControlModeRegistry() {
    }

    /** The id a mode is stored and selected by. */
    public static String serializedId(ResourceLocation id) {
        return NAMESPACE.equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    /** Adds a mode; a second mode with the same serialized id is refused. */
    public static synchronized void register(ScmControlMode mode) {
        String key = serializedId(mode.id());
        if (MODES.putIfAbsent(key, mode) != null) throw new IllegalArgumentException("Duplicate control mode " + key);
    }

    /** The registered mode, or the built-in airship mode for an unknown or null id. */
    public static synchronized ScmControlMode resolve(String serializedId) {
        ScmControlMode mode = serializedId == null ? null : MODES.get(serializedId);
        return mode == null ? AIRSHIP : mode;
    }

    /** The serialized ids of the registered modes, in registration order. */
    public static synchronized Set<String> serializedIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(MODES.keySet()));
    }

    /** Flies straight toward the target, slowing inside twice the remaining distance, and turns to the heading. */
    private static final class Airship implements ScmControlMode {
        private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "airship");

        @Override public ResourceLocation id() { return ID; }
        @Override public String displayName() { return "Airship"; }
        @Override public boolean isAvailable(BlockEntity host) { return true; }
        @Override public ScmControlMode bind(BlockEntity host) { return this; }
        @Override public boolean usesGroundNavigation() { return false; }
        @Override public boolean usesSurfaceNavigation() { return false; }
        @Override public boolean avoidsWorldCollisions() { return true; }

        @Override
        public ControlOutput navigate(ControlInput input) {
            Vec3 error = input.target().subtract(input.position());
            return navigate(input, new Vec3(error.x, 0, error.z));
        }

        @Override
        public ControlOutput navigate(ControlInput input, Vec3 headingDirection) {
            Vec3 error = input.target().subtract(input.position());
            double distance = error.length();
            double speed = Math.min(input.targetSpeed(), input.travelSpeedLimit());
            if (!input.transitWaypoint()) speed = Math.min(speed, Math.max(0, distance - input.tolerance()) * 2);
            Vec3 movement = distance > 1.0E-9 && speed > 1.0E-5 ? error.scale(1 / distance) : Vec3.ZERO;
            Vec3 up = new Vec3(0, 1, 0);
            Vec3 forward = new Vec3(input.forward().x, 0, input.forward().z);
            Vec3 heading = headingDirection == null ? Vec3.ZERO : new Vec3(headingDirection.x, 0, headingDirection.z);
            double steer = 0;
            if (forward.lengthSqr() > 1.0E-12 && heading.lengthSqr() > 1.0E-12) {
                forward = forward.normalize();
                heading = heading.normalize();
                double angle = Math.atan2(forward.cross(heading).dot(up), Math.clamp(forward.dot(heading), -1, 1));
                steer = ScmControlAxes.groundSteeringDemand(angle, input.angularVelocity().dot(up), 0);
            }
            if (distance <= input.tolerance()) steer = 0;
            return new ControlOutput(movement, up.scale(steer), movement.lengthSqr() == 0, movement.y,
                    movement.lengthSqr() > 0 ? 1 : 0, input.targetSpeed() > 0 ? speed / input.targetSpeed() : 0);
        }
    }
}
