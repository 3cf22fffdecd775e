/*
 * Drives a propulsion thruster's throttle and gimbal through public methods found by reflection.
 * of() resolves the controller and accepts it only if setControlMode, setDigitalInput and a
 * PERIPHERAL constant exist. The first setThrottle records the original mode and power in
 * ORIGINALS, then switches to PERIPHERAL and sets the digital input; release removes that record
 * and restores both, or zero power and NORMAL when nothing was recorded. Reflection failures throw
 * IllegalStateException, unlike the null-returning helpers of PropulsionThrusterAccess.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import com.solraro.gadgetsandgizmos.lib.control.IDirectControlReceiver;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Isolated Create Propulsion throttle adapter using only public upstream methods.
 */
public final class PropulsionThrusterControl implements IDirectControlReceiver {
    /**
     * Always the controller block entity, as resolved by of().
     */
    private final BlockEntity target;
    /**
     * Keyed by block entity rather than by wrapper, so original state is captured once per
     * thruster however many wrappers exist; weak keys let discarded block entities drop out.
     */
    private static final Map<BlockEntity, State> ORIGINALS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final ClassValue<Methods> METHODS = new ClassValue<>() {
        @Override
        protected Methods computeValue(Class<?> type) {
            Method mode = method(type, "setControlMode", 1);
            // Enum constants are picked by toString from setControlMode's parameter type; either
            // may be null when no constant matches.
            Object peripheral = mode == null ? null : Arrays.stream(mode.getParameterTypes()[0].getEnumConstants())
                    .filter(value -> value.toString().equals("PERIPHERAL")).findFirst().orElse(null);
            Object normal = mode == null ? null : Arrays.stream(mode.getParameterTypes()[0].getEnumConstants())
                    .filter(value -> value.toString().equals("NORMAL")).findFirst().orElse(null);
            return new Methods(mode, peripheral, normal,
                    method(type, "setDigitalInput", 1),
                    method(type, "setVectorCoordinates", 2),
                    method(type, "getTargetVectorX", 0),
                    method(type, "getTargetVectorY", 0),
                    method(type, "getCurrentVectorX", 0),
                    method(type, "getCurrentVectorY", 0));
        }
    };

    private PropulsionThrusterControl(BlockEntity target) {
        this.target = target;
    }

    /**
     * Returns null for non-propulsion targets or when the required methods or PERIPHERAL constant
     * are missing.
     */
    public static PropulsionThrusterControl of(Object target) {
        if (!(target instanceof BlockEntity be) || !PropulsionThrusterAccess.isPropulsion(be)) return null;
        Object controller = PropulsionThrusterAccess.controller(be);
        if (controller instanceof BlockEntity owner) be = owner;
        Methods methods = METHODS.get(be.getClass());
        return methods.mode == null || methods.digital == null || methods.peripheral == null ? null
                : new PropulsionThrusterControl(be);
    }

    /**
     * Additionally requires setVectorCoordinates.
     */
    public static PropulsionThrusterControl vector(Object target) {
        PropulsionThrusterControl control = of(target);
        return control == null || METHODS.get(control.target.getClass()).coordinates == null ? null : control;
    }

    public BlockEntity target() {
        return target;
    }

    /**
     * The channel is ignored; every signal sets the throttle.
     */
    @Override
    public void applyDirectControllerSignal(String channel, float value) {
        setThrottle(value);
    }

    public void setThrottle(double value) {
        // Must run before the mode change, or the captured mode would be PERIPHERAL instead of the
        // original.
        remember();
        Methods methods = METHODS.get(target.getClass());
        invoke(methods.mode, target, methods.peripheral);
        invoke(methods.digital, target, (float) (Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.0));
    }

    /**
     * Only the first release after an override restores recorded values, because the record is
     * removed here.
     */
    public void release() {
        Methods methods = METHODS.get(target.getClass());
        State original = ORIGINALS.remove(target);
        invoke(methods.digital, target, original == null ? 0.0f : original.power());
        invoke(methods.mode, target, original == null ? methods.normal : original.mode());
    }

    /**
     * Degrees are converted to fractions of the maximum angle, e.g. 15 with a 30 degree limit
     * sends 0.5; without setVectorCoordinates this does nothing.
     */
    public void setVectorAngles(double x, double y) {
        Methods methods = METHODS.get(target.getClass());
        invoke(methods.coordinates, target, PropulsionThrusterAccess.normalizedVectorAngle(target, x),
                PropulsionThrusterAccess.normalizedVectorAngle(target, y));
    }

    // Captures the thruster's control mode and power before the first override so release() can restore them.
    private void remember() {
        ORIGINALS.computeIfAbsent(target, owner -> {
            Methods methods = METHODS.get(owner.getClass());
            Object[] modes = methods.mode.getParameterTypes()[0].getEnumConstants();
            // The mode is read as an index from the saved "ControlMode" entry, 0 when there is no
            // level, and clamped to the enum's range.
            int index = owner.getLevel() == null ? 0 : owner.saveWithoutMetadata(owner.getLevel().registryAccess())
                    .getInt("ControlMode");
            Object power = invoke(method(owner.getClass(), "getPower", 0), owner);
            // A non-numeric getPower result is recorded as zero power.
            return new State(modes[Math.clamp(index, 0, modes.length - 1)], power instanceof Number number ? number.floatValue() : 0f);
        });
    }

    public void clearVectorAngles() {
        setVectorAngles(0.0, 0.0);
    }

    /**
     * The override entry is always false; missing getters report 0.
     */
    public Map<String, Object> getVectorAngles() {
        Methods methods = METHODS.get(target.getClass());
        return Map.of("targetX", degrees(methods.x), "targetY", degrees(methods.y),
                "currentX", degrees(methods.currentX), "currentY", degrees(methods.currentY), "override", false);
    }

    private double degrees(Method method) {
        Object value = invoke(method, target);
        return value instanceof Number number ? PropulsionThrusterAccess.vectorAngleDegrees(target, number.doubleValue()) : 0f;
    }

    /**
     * Searches public methods only and returns the first one with this name and parameter count.
     */
    private static Method method(Class<?> type, String name, int count) {
        for (Method method : type.getMethods()) if (method.getName().equals(name) && method.getParameterCount() == count) return method;
        return null;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Propulsion native control failed", err);
        }
    }

    private record Methods(Method mode, Object peripheral, Object normal, Method digital, Method coordinates,
                           Method x, Method y, Method currentX, Method currentY) {
    }

    private record State(Object mode, float power) {
    }
}
