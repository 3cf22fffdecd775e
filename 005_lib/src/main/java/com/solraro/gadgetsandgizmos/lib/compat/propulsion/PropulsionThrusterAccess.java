/*
 * Reflectively reads and controls thruster block entities whose classes live under the ROOT
 * package, without linking to those classes at compile time. Every query looks up a method or
 * field by name at runtime and falls back to a neutral value when it is missing, returns a
 * non-number, or throws. FIELDS and STATICS cache field handles and static helper methods once per
 * concrete class. Thrust values are divided by the thruster's own unit factor, and RcsNozzle
 * exposes each nozzle of an RCS thruster as a NozzleControl.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import com.solraro.gadgetsandgizmos.lib.control.NozzleControl;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.util.ReflectionMethods;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PropulsionThrusterAccess {
    /**
     * Used both to recognise propulsion objects by class name and to load helper and config
     * classes by name.
     */
    private static final String ROOT = "dev.propulsionteam.propulsionsimulated.";
    /**
     * RcsNozzle ids append the nozzle index, 0 to 3, to this prefix.
     */
    public static final String RCS_NOZZLE_ADAPTER_PREFIX = "create_propulsion_rcs_nozzle_";

    /**
     * Resolved once per concrete class; either field may be null when absent, and read() then
     * yields null.
     */
    private static final ClassValue<Fields> FIELDS = new ClassValue<>() {
        @Override
        protected Fields computeValue(Class<?> type) {
            return new Fields(field(type, "width"), field(type, "overridePower"));
        }
    };
    /**
     * Loads the four helper classes through the target's class loader without initialising them,
     * and maps "ClassName#method" to every overload so staticCall can choose by argument types; a
     * class that fails to load is skipped, so its lookups later find an empty list.
     */
    private static final ClassValue<Map<String, List<Method>>> STATICS = new ClassValue<>() {
        @Override
        protected Map<String, List<Method>> computeValue(Class<?> type) {
            Map<String, List<Method>> methods = new LinkedHashMap<>();
            for (String name : List.of("content.thruster.PropulsionCoreBehaviour", "content.thruster.ThrusterForceProvider", "content.thruster.rcs_thruster.RcsOrientation", "content.thruster.rcs_thruster.RcsThrusterBlock")) {
                try {
                    Class<?> owner = Class.forName(ROOT + name, false, type.getClassLoader());
                    for (Method method : owner.getDeclaredMethods())
                        methods.computeIfAbsent(name + "#" + method.getName(), ignored -> new ArrayList<>()).add(method);
                } catch (ClassNotFoundException | LinkageError ignored) {
                }
            }
            // Both levels are made immutable because the cached map is shared by every caller for
            // that class.
            methods.replaceAll((ignored, value) -> List.copyOf(value));
            return Map.copyOf(methods);
        }
    };

    private PropulsionThrusterAccess() {
    }

    public static boolean isPropulsion(Object target) {
        return target != null && target.getClass().getName().startsWith(ROOT);
    }

    /**
     * Multiblock parts delegate to their controller; a non-propulsion object, or a null
     * controller, yields the argument itself.
     */
    public static Object controller(Object target) {
        if (!isPropulsion(target)) return target;
        Object controller = call(target, "getControllerBE");
        return controller == null ? target : controller;
    }

    /**
     * Prefers the per-Pn factor and falls back to the per-Kn factor; a non-positive or non-finite
     * result becomes 1.0, so dividing by it is always defined.
     */
    public static double thrustUnits(Object target) {
        if (!isPropulsion(target)) return 1.0;
        double units = number(call(target, "getThrustUnitsPerPn"), Double.NaN);
        if (!Double.isFinite(units))
            units = number(call(target, "getThrustUnitsPerKn"), 1.0);
        return units > 0.0 && Double.isFinite(units) ? units : 1.0;
    }

    /**
     * Raw thrust comes from the controller but is divided by the factor of the given object; a
     * missing value gives 0.
     */
    public static double currentThrust(Object target) {
        return number(call(controller(target), "getCurrentThrust"), 0.0) / thrustUnits(target);
    }

    public static double maxVectorAngle(Object target) {
        // Defaults to 30 degrees, and any finite value is clamped to the range 0 to 90.
        double angle = number(call(target, "getMaxVectorAngle"), 30.0);
        return Double.isFinite(angle) ? Math.clamp(angle, 0.0, 90.0) : 30.0;
    }

    public static float clampVectorAngle(Object target, double degrees) {
        double limit = maxVectorAngle(target);
        return (float) (Double.isFinite(degrees) ? Math.clamp(degrees, -limit, limit) : 0.0);
    }

    /**
     * Example: limit 30 and degrees -15 give -0.5, degrees 45 first clamps to 30 and gives 1.0; a
     * zero limit always gives 0.
     */
    public static float normalizedVectorAngle(Object target, double degrees) {
        double limit = maxVectorAngle(target);
        return limit > 0.0 ? (float) (clampVectorAngle(target, degrees) / limit) : 0.0F;
    }

    /**
     * Inverse of normalizedVectorAngle: coordinate 0.5 with a 30 degree limit gives 15 degrees.
     */
    public static float vectorAngleDegrees(Object target, double coordinate) {
        return (float) (signed(coordinate) * maxVectorAngle(target));
    }

    public static Vec3 vectorDirection(Object target, Direction facing, double x, double y) {
        Object nativeDirection = call(target, "thrustDirectionForCoordinates", (float) signed(x), (float) signed(y));
        if (nativeDirection instanceof Vector3dc vector)
            return new Vec3(vector.x(), vector.y(), vector.z());
        // Fallback tilts the facing axis by the maximum angle, weighted by x and y. Example: x 1,
        // y 0, limit 30 gives roughly 0.866 along axis minus 0.5 along right.
        Vec3 axis = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 right = vectorRight(target, axis);
        Vec3 up = right.cross(axis).normalize();
        double angle = Math.toRadians(maxVectorAngle(target));
        Vec3 direction = axis.scale(Math.cos(angle))
                .subtract(right.scale(signed(x) * Math.sin(angle)))
                .subtract(up.scale(signed(y) * Math.sin(angle)));
        return direction.lengthSqr() > 1.0E-30 ? direction.normalize() : axis;
    }

    /**
     * Inverts the fallback of vectorDirection by dividing the lateral parts by the axial part
     * times tan(limit). Example: force 0.866 axis minus 0.5 right at 30 degrees gives scale 0.5
     * and x 1.
     */
    public static Vec3 vectorCoordinates(Object target, Direction facing, Vec3 force) {
        Object coordinates = call(target, "coordinatesForThrustDirection", new Vector3d(force.x, force.y, force.z));
        if (coordinates != null)
            return new Vec3(signed(number(call(coordinates, "x"), 0.0)), signed(number(call(coordinates, "y"), 0.0)), 0.0);
        Vec3 axis = Vec3.atLowerCornerOf(facing.getNormal());
        double scale = force.dot(axis) * Math.tan(Math.toRadians(maxVectorAngle(target)));
        // A force perpendicular to or against the axis, or a zero limit, makes scale non-positive
        // and yields zero coordinates.
        if (scale <= 1.0E-12) return Vec3.ZERO;
        Vec3 right = vectorRight(target, axis);
        Vec3 up = right.cross(axis).normalize();
        return new Vec3(signed(-force.dot(right) / scale), signed(-force.dot(up) / scale), 0.0);
    }

    private static Vec3 vectorRight(Object target, Vec3 axis) {
        Object right = call(target, "gimbalRight", new Vector3d(axis.x, axis.y, axis.z));
        if (right == null) right = call(target, "computeRight", new Vector3d(axis.x, axis.y, axis.z));
        // Crosses with +Z instead of world up when the axis is nearly vertical, because a cross
        // product with a parallel vector would be zero.
        Vec3 fallback = axis.cross(Math.abs(axis.y) > 0.999 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
        return vector(right, fallback);
    }

    /**
     * NaN marks a non-thruster, unlike 0. Prefers getMaxThrustPn; otherwise the larger of raw cap
     * and base thrust is scaled by width cubed times the multiblock multiplier. Example: width 2,
     * multiplier 0.8 gives limit times 6.4.
     */
    public static double maximumThrust(Object target) {
        if (!isPropulsion(target)) return Double.NaN;
        target = controller(target);
        Object maximum = call(target, "getMaxThrustPn");
        if (maximum instanceof Number value)
            return positive(value.doubleValue() / thrustUnits(target));
        double limit = Math.max(number(call(target, "getRawThrustCap"), 0), number(call(target, "getBaseThrust"), 0));
        int width = (int) number(read(target, FIELDS.get(target.getClass()).width()), 1);
        if (width > 1 && !Boolean.TRUE.equals(call(target, "isCreative"))) {
            // Ion thrusters use their own multiplier; the static method takes an int and is
            // invoked with a null receiver, and a missing method counts as 1.
            String name = target.getClass().getName().contains(".ion_thruster.") ? "getIonMultiblockThrustMultiplier" : "getMultiblockThrustMultiplier";
            limit *= width * width * width * number(invoke(null, ReflectionMethods.find(target.getClass(), name, new Class[]{int.class}), width), 1);
        }
        return positive(limit);
    }

    /**
     * While the core behaviour reports active on a server sub-level, force acts at that
     * sub-level's center of mass; otherwise at the unitSample point, else at the fallback.
     */
    public static Vec3 forcePosition(BlockEntity target, Vec3 fallback) {
        if (!isPropulsion(target)) return fallback;
        Object core = staticCall(target, "content.thruster.PropulsionCoreBehaviour", "isActive", target);
        if (Boolean.TRUE.equals(core)) {
            SubLevel subLevel = SableLevelApi.containing(target);
            if (subLevel instanceof ServerSubLevel server) {
                Vector3dc center = server.getMassTracker().getCenterOfMass();
                if (center != null) return vector(center, fallback);
            }
        }
        Object sample = staticCall(target, "content.thruster.ThrusterForceProvider", "unitSample", target);
        return sample == null ? fallback : vector(call(sample, "pointLocal"), fallback);
    }

    /**
     * Only widths 2 and 3 have config entries; the static field is read with COST_MULTIPLIER tried
     * before EFFICIENCY, and its get() result is used, with 1 when either is absent.
     */
    public static double oxidizerEfficiency(Object target, int width) {
        if (!isPropulsion(target) || width < 2 || width > 3) return 1;
        try {
            Class<?> config = Class.forName(ROOT + "PropulsionConfig", false, target.getClass().getClassLoader());
            String prefix = "MULTIBLOCK_" + width + "X_OXIDIZER_";
            Object value = read(null, field(config, prefix + "COST_MULTIPLIER"));
            if (value == null) value = read(null, field(config, prefix + "EFFICIENCY"));
            return number(call(value, "get"), 1);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return 1;
        }
    }

    /**
     * Only live RCS thruster block entities with a readable float[] override field qualify; a
     * single thruster yields one nozzle, otherwise four, bounded by the array length.
     */
    public static List<NozzleControl> nozzles(BlockEntity target) {
        if (!isPropulsion(target) || target.isRemoved() || !target.getClass().getName().endsWith(".rcs_thruster.RcsThrusterBlockEntity"))
            return List.of();
        Fields fields = FIELDS.get(target.getClass());
        if (!(read(target, fields.overrides()) instanceof float[] overrides)) return List.of();
        boolean single = Boolean.TRUE.equals(call(target, "isSingle"));
        List<NozzleControl> res = new ArrayList<>();
        for (int idx = 0; idx < (single ? 1 : 4) && idx < overrides.length; idx++)
            res.add(new RcsNozzle(target, idx, single, overrides[idx]));
        return List.copyOf(res);
    }

    /**
     * original holds the nozzle's override value at the moment nozzles() built this record, for
     * restore().
     */
    private record RcsNozzle(BlockEntity target, int index, boolean single, float original)
            implements NozzleControl {
        @Override
        public String id() {
            return RCS_NOZZLE_ADAPTER_PREFIX + index;
        }

        @Override
        public Vec3 forceDirection() {
            Object exhaust = staticCall(target, "content.thruster.rcs_thruster.RcsOrientation", "exhaust", single, index);
            Object normal = staticCall(target, "content.thruster.rcs_thruster.RcsThrusterBlock", "normal", target.getBlockState());
            Object direction = staticCall(target, "content.thruster.rcs_thruster.RcsOrientation", "direction", exhaust, normal);
            // The force points opposite the resolved exhaust direction; an unresolved direction
            // gives zero.
            return direction instanceof Direction facing ? Vec3.atLowerCornerOf(facing.getNormal()).scale(-1.0) : Vec3.ZERO;
        }

        @Override
        public Vec3 forcePosition() {
            Object nozzle = staticCall(target, "content.thruster.rcs_thruster.RcsOrientation", "nozzle", single, index);
            Object normal = staticCall(target, "content.thruster.rcs_thruster.RcsThrusterBlock", "normal", target.getBlockState());
            Object point = staticCall(target, "content.thruster.rcs_thruster.RcsOrientation", "point", nozzle, normal);
            // The nozzle point is block-local, so the block position is added; an unresolved point
            // uses the block centre. The outer forcePosition may still replace this with the
            // center of mass or unitSample.
            Vec3 fallback = vector(point, new Vec3(0.5, 0.5, 0.5)).add(Vec3.atLowerCornerOf(target.getBlockPos()));
            return PropulsionThrusterAccess.forcePosition(target, fallback);
        }

        @Override
        public double maximumThrust() {
            // Reads the thruster's thrust() rather than a per-index value; negative or non-finite
            // results become 0.
            return positive(number(PropulsionThrusterAccess.call(target, "thrust"), 0));
        }

        @Override
        public double currentThrust() {
            return positive(number(PropulsionThrusterAccess.call(target, "nozzleThrust", index), 0));
        }

        @Override
        public boolean active() {
            return Boolean.TRUE.equals(PropulsionThrusterAccess.call(target, "isFiring", index));
        }

        /**
         * Acts only on the server side of a live block entity; throttle is clamped to 0 to 1, and
         * NaN becomes 0.
         */
        @Override
        public void apply(double throttle) {
            if (!available()) return;
            PropulsionThrusterAccess.call(target, "setNozzleOverride", index, (float) (Double.isFinite(throttle) ? Math.clamp(throttle, 0.0, 1.0) : 0.0));
        }

        @Override
        public void restore() {
            if (!available()) return;
            // Writes back the captured original only while the override array is still readable
            // and covers this index.
            if (read(target, FIELDS.get(target.getClass()).overrides()) instanceof float[] overrides && index < overrides.length)
                PropulsionThrusterAccess.call(target, "setNozzleOverride", index, original);
        }

        private boolean available() {
            return !target.isRemoved() && target.getLevel() != null && !target.getLevel().isClientSide;
        }
    }

    /**
     * Resolves by name and argument count; a null target, missing method or failed call gives
     * null.
     */
    static Object call(Object target, String name, Object... args) {
        return target == null ? null : invoke(target, ReflectionMethods.find(target.getClass(), name, args.length), args);
    }

    // Invokes the first static helper of the given type whose parameters accept the non-null arguments.
    private static Object staticCall(Object target, String type, String name, Object... args) {
        for (Method method : STATICS.get(target.getClass()).getOrDefault(type + "#" + name, List.of())) {
            if (method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            boolean matches = true;
            for (int idx = 0; idx < args.length; idx++)
                if (args[idx] == null || !types[idx].isPrimitive() && !types[idx].isInstance(args[idx]))
                    matches = false;
            if (matches) return invoke(null, method, args);
        }
        return null;
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so exceptions thrown inside the
     * called method also become null here.
     */
    private static Object invoke(Object target, Method method, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Walks up the superclass chain and returns the first declaration that can be made accessible,
     * skipping inaccessible ones.
     */
    private static Field field(Class<?> type, String name) {
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                if (field.trySetAccessible()) return field;
            } catch (NoSuchFieldException | SecurityException ignored) {
            }
        }
        return null;
    }

    private static Object read(Object target, Field field) {
        try {
            return field == null ? null : field.get(target);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Any non-finite component returns the fallback.
     */
    private static Vec3 vector(Object value, Vec3 fallback) {
        return value instanceof Vector3dc vec && Double.isFinite(vec.x()) && Double.isFinite(vec.y()) && Double.isFinite(vec.z())
                ? new Vec3(vec.x(), vec.y(), vec.z()) : fallback;
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number num ? num.doubleValue() : fallback;
    }

    private static double positive(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

    /**
     * Clamps to -1 to 1, and NaN or infinity gives 0.
     */
    private static double signed(double value) {
        return Double.isFinite(value) ? Math.clamp(value, -1, 1) : 0;
    }

    private record Fields(Field width, Field overrides) {
    }
}
