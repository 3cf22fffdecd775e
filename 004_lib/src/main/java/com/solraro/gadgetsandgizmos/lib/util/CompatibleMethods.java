/*
 * Finds a method by name whose parameters accept given runtime argument values, searching a class
 * and its superclasses. find keys the lookup on the argument classes and caches the answer per
 * class; a miss calls resolve, which tests each argument with accepts.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class CompatibleMethods {
    private static final int MAX_SIGNATURES = 256;
    /**
     * Misses are cached too, as empty Optionals, so repeated failed lookups skip the reflection
     * scan.
     */
    private static final ClassValue<ConcurrentHashMap<Key, Optional<Method>>> METHODS =
        new ClassValue<>() {
            @Override
            protected ConcurrentHashMap<Key, Optional<Method>> computeValue(Class<?> type) {
                return new ConcurrentHashMap<>();
            }
        };

    private CompatibleMethods() {
    }

    public static Method find(Class<?> type, String name, Object... arguments) {
        List<Class<?>> types = new ArrayList<>(arguments.length);
        for (Object argument : arguments) {
            // A null argument is keyed as Void.class, so null and non-null calls in one position
            // are cached apart.
            types.add(argument == null ? Void.class : argument.getClass());
        }

        Key key = new Key(name, List.copyOf(types));
        ConcurrentHashMap<Key, Optional<Method>> cache = METHODS.get(type);
        // At 256 cached signatures for one class, the whole cache is emptied rather than single
        // entries evicted.
        if (cache.size() >= MAX_SIGNATURES) cache.clear();
        return cache.computeIfAbsent(key, ignored -> Optional.ofNullable(resolve(type, name, arguments)))
            .orElse(null);
    }

    private static Method resolve(Class<?> owner, String name, Object[] arguments) {
        // Subclass declarations win over inherited ones, and methods declared only in interfaces
        // are never found; among matching overloads in one class the first returned wins.
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
                Class<?>[] types = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < arguments.length; i++) {
                    // A null argument matches any parameter type, even a primitive one.
                    if (arguments[i] == null || accepts(types[i], arguments[i])) continue;
                    compatible = false;
                    break;
                }
                if (compatible) return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> type, Object argument) {
        // Primitive parameters accept only their own wrapper, with no widening: an int parameter
        // rejects a Short argument.
        if (!type.isPrimitive()) return type.isInstance(argument);
        return type == boolean.class && argument instanceof Boolean
            || type == byte.class && argument instanceof Byte
            || type == char.class && argument instanceof Character
            || type == short.class && argument instanceof Short
            || type == int.class && argument instanceof Integer
            || type == long.class && argument instanceof Long
            || type == float.class && argument instanceof Float
            || type == double.class && argument instanceof Double;
    }

    private record Key(String name, List<Class<?>> arguments) {
    }
}
