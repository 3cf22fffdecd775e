/*
 * Finds methods by name and arity or by exact parameter types, walking a class and its
 * superclasses and caching one immutable index per class in a ClassValue. The first lookup for a
 * type builds both maps and later lookups only read them; invalidate drops the entry so the next
 * lookup rebuilds it. Only the superclass chain is walked, so a method declared only on an
 * interface is not found.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Method lookup through a type and its superclasses, cached per type. */
public final class ReflectionMethods {
    private static final ClassValue<Methods> METHODS = new ClassValue<>() {
        @Override
        protected Methods computeValue(Class<?> type) {
            Map<String, Map<Integer, Method>> res = new HashMap<>();
            Map<Signature, Method> signatures = new HashMap<>();
            // Subclasses are visited first, so putIfAbsent keeps the most-derived declaration when
            // a superclass declares the same name and parameters.
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                final Method[] declared;
                try {
                    declared = current.getDeclaredMethods();
                } catch (LinkageError | SecurityException ignored) {
                    continue;
                }
                for (Method method : declared) {
                    signatures.putIfAbsent(new Signature(method.getName(), List.of(method.getParameterTypes())), method);
                    Map<Integer, Method> overloads = res.computeIfAbsent(method.getName(), key -> new HashMap<>());
                    // Only the first method seen per name and parameter count is kept, so of
                    // foo(int) and foo(String) declared in one class, find(type, "foo", 1) returns
                    // whichever getDeclaredMethods lists first, an order that is unspecified.
                    overloads.putIfAbsent(method.getParameterCount(), method);
                    try {
                        // Access is opened eagerly so callers can invoke non-public methods; a
                        // refusal is ignored and the method stays indexed.
                        method.setAccessible(true);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Inner maps are copied to immutable ones so the cached index cannot be changed
            // through returned maps.
            Map<String, Map<Integer, Method>> frozen = new HashMap<>();
            res.forEach((name, overloads) -> frozen.put(name, Map.copyOf(overloads)));
            return new Methods(Map.copyOf(frozen), Map.copyOf(signatures));
        }
    };

    private ReflectionMethods() {
    }

    /** Returns the declared method visible through {@code type}, if one exists. */
    @Nullable
    public static Method find(Class<?> type, String name, int parameterCount) {
        // Invalid arguments give null rather than an exception.
        if (type == null || name == null || parameterCount < 0) {
            return null;
        }
        Map<Integer, Method> overloads = METHODS.get(type).byArity().get(name);
        return overloads == null ? null : overloads.get(parameterCount);
    }

    /** Returns the exact declared signature visible through {@code type}, if one exists. */
    @Nullable
    public static Method find(Class<?> type, String name, Class<?>... parameterTypes) {
        if (type == null || name == null || parameterTypes == null) {
            return null;
        }
        // Signature is a record whose equality covers the name and parameter list, so only exact
        // parameter types match; a subtype of a declared parameter type does not.
        return METHODS.get(type).bySignature().get(new Signature(name, List.of(parameterTypes)));
    }

    /** Drops the cached methods of {@code type}. */
    public static void invalidate(Class<?> type) {
        if (type != null) {
            METHODS.remove(type);
        }
    }

    private record Signature(String name, List<Class<?>> parameters) {
    }

    private record Methods(Map<String, Map<Integer, Method>> byArity, Map<Signature, Method> bySignature) {
    }
}
