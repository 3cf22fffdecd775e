/*
 * Reads named values from arbitrary objects and calls their configuration methods by reflection.
 * property finds an accessor once per class and name and caches it in PROPERTIES. configure picks
 * a setter by name and parameter count. It fills the leading arguments from the supplied graph
 * values and the rest from the object's current property values, converting each through argument
 * to the parameter's type. enumIndex uses the same lookup to prefer a controlIndex value over an
 * enum's ordinal.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reflection helpers for reading properties and invoking configuration setters on native blocks. */
public final class NativeBlockSettings {
    /**
     * One map per concrete class, created lazily. A name that resolves to nothing is cached as an
     * accessor returning null, so the search runs only once per class and name.
     */
    private static final ClassValue<Map<String, Property>> PROPERTIES = new ClassValue<>() {
        @Override
        protected Map<String, Property> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private NativeBlockSettings() {}

    public static Object property(Object target, String name) {
        // Returns null for a null target or a blank name, and also when invoking the cached
        // accessor throws a reflective error.
        if (target == null || name == null || name.isBlank()) return null;
        try {
            return PROPERTIES.get(target.getClass())
                    .computeIfAbsent(name, key -> property(target.getClass(), key)).get(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * For "speed" the candidates are speed(), getSpeed() and isSpeed(), looked up through
     * getMethod so inherited public methods count. Only then are declared fields tried, on this
     * class and then each superclass, nearest first.
     */
    private static Property property(Class<?> owner, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String method : new String[]{name, "get" + suffix, "is" + suffix}) {
            try {
                Method getter = owner.getMethod(method);
                return target -> getter.invoke(target);
            } catch (ReflectiveOperationException ignored) {}
        }
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field::get;
            } catch (ReflectiveOperationException ignored) {}
        }
        return target -> null;
    }

    public static int enumIndex(Enum<?> value) {
        Object index = property(value, "controlIndex");
        // A numeric controlIndex value wins, truncated by intValue. Anything else, including no
        // such property, falls back to the ordinal.
        return index instanceof Number number ? number.intValue() : value.ordinal();
    }

    public static void configure(Object target, String name, List<GraphValue> values, List<String> appended)
            throws ReflectiveOperationException {
        // A setter qualifies if it takes every supplied value and at most every appended property
        // too, and the fewest parameters wins. Ties go to whichever getMethods lists first, an
        // order the JDK leaves unspecified. With one value and appended [a, b], setters of 1, 2 or
        // 3 parameters qualify and a one-parameter setter is chosen.
        Method setter = Arrays.stream(target.getClass().getMethods())
                .filter(method -> method.getName().equals(name) && method.getParameterCount() >= values.size()
                        && method.getParameterCount() <= values.size() + appended.size())
                .min(Comparator.comparingInt(Method::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unavailable native config setter for " + target.getClass().getSimpleName()));
        Object[] args = new Object[setter.getParameterCount()];
        for (int idx = 0; idx < args.length; idx++) {
            GraphValue value;
            if (idx < values.size()) value = values.get(idx);
            else {
                // Parameters beyond the supplied values are filled in appended order by re-passing
                // the target's current settings.
                String property = appended.get(idx - values.size());
                Object current = property(target, property);
                if (current == null) throw new IllegalArgumentException("Unavailable native setting " + property);
                value = GraphValue.of(current);
            }
            args[idx] = argument(value, setter.getParameterTypes()[idx]);
        }
        try {
            setter.invoke(target, args);
        } catch (InvocationTargetException err) {
            throw new ReflectiveOperationException("Native configuration rejected: " + err.getCause().getMessage(),
                    err.getCause());
        }
    }

    public static Object argument(GraphValue value, Class<?> type) {
        if (value == null) throw new IllegalArgumentException("Missing native configuration value");
        if (type == boolean.class) return value.asBoolean();
        // Rounded and then clamped to the int range, so 2.5 becomes 3 and 1e12 becomes
        // Integer.MAX_VALUE.
        if (type == int.class) return Math.clamp(Math.round(value.asNumber()), Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (type == double.class) return value.asNumber();
        // Enum constants match by name ignoring case; every parameter type not handled above
        // throws.
        if (type.isEnum()) {
            for (Object option : type.getEnumConstants())
                if (((Enum<?>) option).name().equalsIgnoreCase(value.asString())) return option;
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + value.asString());
        }
        throw new IllegalArgumentException("Unsupported native setting type " + type.getName());
    }

    @FunctionalInterface
    private interface Property {
        Object get(Object target) throws ReflectiveOperationException;
    }
}
