/*
 * Makes reflective calls into flight control block entities: linking a mouse seat, resolving a
 * terminal's host block entity and capturing a channel from a builder. Methods are looked up on
 * the runtime class of the object passed in. Failures in linking or capture are rethrown as
 * IllegalArgumentException carrying the underlying cause and its message.
 */
package com.solraro.gadgetsandgizmos.lib.compat.flightcontrol;

import com.solraro.gadgetsandgizmos.lib.control.NativeBlockSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Reflective access to Flight Control internals. */
public final class FlightControlNativeAccess {
    private FlightControlNativeAccess() { }

    /**
     * Caches, per class, a public setLinkedMouseSeat(BlockPos) that returns void or boolean. Any
     * other return type, or no such method, caches an empty result, so the lookup is not repeated.
     */
    private static final ClassValue<Optional<Method>> MOUSE_SEAT_SETTERS = new ClassValue<>() {
        @Override protected Optional<Method> computeValue(Class<?> type) {
            try {
                Method setter = type.getMethod("setLinkedMouseSeat", BlockPos.class);
                return setter.getReturnType() == void.class || setter.getReturnType() == boolean.class
                        ? Optional.of(setter) : Optional.empty();
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        }
    };

    public static boolean linkMouseSeat(@Nullable Object controller, @Nullable BlockPos seat) {
        if (controller == null) return false;
        Method setter = MOUSE_SEAT_SETTERS.get(controller.getClass()).orElse(null);
        if (setter == null) return false;
        try {
            Object result = setter.invoke(controller, seat);
            // A void setter counts as success, and a boolean one succeeds only when it returns
            // TRUE. A null seat is passed to the setter unchanged.
            return setter.getReturnType() == void.class || Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException err) {
            // Unwrapping InvocationTargetException makes the message name the exception the setter
            // itself threw.
            Throwable cause = err instanceof InvocationTargetException ? err.getCause() : err;
            throw new IllegalArgumentException("Native mouse seat link failed: " + cause.getMessage(), cause);
        }
    }

    /** Returns the terminal's host block entity, or the component itself when it has none. */
    @Nullable
    public static BlockEntity componentParent(@Nullable BlockEntity component) {
        if (component == null) return null;
        // Walks the superclass chain comparing class names, so subclasses of the terminal type
        // also resolve to their host.
        for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
            if ("ace.flight.block.CreativeFlightTerminal".equals(type.getName())) {
                Object parent = NativeBlockSettings.property(component, "host");
                return parent instanceof BlockEntity block ? block : component;
            }
        }
        return component;
    }

    /** Captures an AFN channel, falling back to the older saveAfnChannel builder API. */
    public static Object captureAfnChannel(Object builder, long configRevision, int probeRevision, String name) {
        try {
            try {
                return builder.getClass().getMethod("captureAfnChannel", int.class, String.class)
                        .invoke(builder, probeRevision, name);
            } catch (NoSuchMethodException ignored) {
                // The older method also takes the config revision and two extra arguments, passed
                // here as -1 and false. If neither method exists, the outer catch reports the
                // NoSuchMethodException.
                return builder.getClass().getMethod("saveAfnChannel", long.class, int.class, int.class,
                                String.class, boolean.class)
                        .invoke(builder, configRevision, probeRevision, -1, name, false);
            }
        } catch (ReflectiveOperationException err) {
            Throwable cause = err instanceof InvocationTargetException ? err.getCause() : err;
            throw new IllegalArgumentException("Native AFN capture failed: " + cause.getMessage(), cause);
        }
    }
}
