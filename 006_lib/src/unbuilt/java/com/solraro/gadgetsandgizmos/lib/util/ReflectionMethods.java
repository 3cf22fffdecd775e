/*
 * Looks up methods by name and parameter count, walking a class and its superclass chain, without
 * interfaces, once and caching the result per class in a ClassValue. A subclass declaration
 * shadows a superclass one with the same name and count, and among same-count overloads in one
 * class the first returned by getDeclaredMethods wins.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Caches declared methods, including inherited ones, by name and parameter count. */
public final class ReflectionMethods {
    private static final ClassValue<Map<String, Map<Integer, Method>>> METHODS = new ClassValue<>() {
        @Override
        protected Map<String, Map<Integer, Method>> computeValue(Class<?> type) {
            Map<String, Map<Integer, Method>> res = new HashMap<>();
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                Method[] declared;
                try { declared = current.getDeclaredMethods(); }
                catch (LinkageError | SecurityException ignored) { continue; }
                for (Method method : declared) {
                    Map<Integer, Method> overloads = res.computeIfAbsent(method.getName(), key -> new HashMap<>());
                    if (overloads.putIfAbsent(method.getParameterCount(), method) == null) {
                        // Only methods that win their slot are made accessible; failures are
                        // ignored, so a found method may still be inaccessible.
                        try { method.setAccessible(true); }
                        catch (RuntimeException ignored) { }
                    }
                }
            }
            Map<String, Map<Integer, Method>> frozen = new HashMap<>();
            res.forEach((name, overloads) -> frozen.put(name, Map.copyOf(overloads)));
            return Map.copyOf(frozen);
        }
    };

    private ReflectionMethods() { }

    @Nullable
    public static Method find(Class<?> type, String name, int parameterCount) {
        if (type == null || name == null || parameterCount < 0) return null;
        Map<Integer, Method> overloads = METHODS.get(type).get(name);
        return overloads == null ? null : overloads.get(parameterCount);
    }

    public static void invalidate(Class<?> type) {
        if (type == null) return;
        METHODS.remove(type);
    }
}
