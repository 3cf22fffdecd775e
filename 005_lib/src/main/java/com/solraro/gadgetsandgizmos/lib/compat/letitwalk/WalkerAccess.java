/*
 * Looks up Let It Walk types by simple name under the dev.letitwalk package and reads, writes and
 * calls their public members reflectively. Every lookup is cached, misses included, so each is
 * resolved once. Fields and methods are cached per class through ClassValue, and passing a Class
 * instead of an object targets static members in get and call. Absent types, fields or methods
 * make reads return null or the fallback and make writes do nothing.
 */
package com.solraro.gadgetsandgizmos.lib.compat.letitwalk;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Cached reflective access to Let It Walk's classes, public fields and public methods. */
final class WalkerAccess {
    /**
     * Empty optionals cache failed class lookups, because computeIfAbsent stores nothing for a
     * null result.
     */
    private static final Map<String, Optional<Class<?>>> TYPES = new ConcurrentHashMap<>();
    private static final ClassValue<Map<String, Optional<Field>>> FIELDS =
            new ClassValue<>() { @Override protected Map<String, Optional<Field>> computeValue(Class<?> ignored) {
                return new ConcurrentHashMap<>();
            } };
    private static final ClassValue<Map<String, Optional<Method>>> METHODS =
            new ClassValue<>() { @Override protected Map<String, Optional<Method>> computeValue(Class<?> ignored) {
                return new ConcurrentHashMap<>();
            } };

    private WalkerAccess() { }

    static Class<?> type(String simpleName) {
        return TYPES.computeIfAbsent(simpleName, name -> {
            try {
                // The class is loaded without initialization, so looking up a type runs none of
                // its static initializers.
                return Optional.of(Class.forName("dev.letitwalk." + name, false, WalkerAccess.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError absent) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    static boolean is(Object object, String typeName) {
        Class<?> type = type(typeName);
        return type != null && type.isInstance(object);
    }

    static Object get(Object object, String field) {
        if (object == null) return null;
        // A Class argument reads its static field with a null receiver.
        Field cached = field(object instanceof Class<?> type ? type : object.getClass(), field);
        if (cached == null) return null;
        try { return cached.get(object instanceof Class<?> ? null : object); }
        catch (IllegalAccessException e) { return null; }
    }

    static void set(Object object, String field, Object value) {
        if (object == null) return;
        // Writes always go to a field of the object's runtime class. Access failures and type
        // mismatches are ignored.
        Field cached = field(object.getClass(), field);
        if (cached == null) return;
        try { cached.set(object, value); }
        catch (IllegalAccessException | IllegalArgumentException ignored) { }
    }

    static double number(Object object, String field, double fallback) {
        Object value = get(object, field);
        // Non-numbers, NaN and infinities all yield the fallback.
        return value instanceof Number number && Double.isFinite(number.doubleValue()) ? number.doubleValue() : fallback;
    }

    static boolean flag(Object object, String field) {
        // Only Boolean.TRUE counts as true, so null or a missing field is false.
        return Boolean.TRUE.equals(get(object, field));
    }

    static Object call(Object object, String method, Object... args) {
        if (object == null) return null;
        Class<?> type = object instanceof Class<?> explicit ? explicit : object.getClass();
        String key = method;
        if (args.length > 0) {
            // The key lists the runtime argument classes, with null as Void; for example, turn
            // with a Double gives "turn[java.lang.Double;]".
            StringBuilder signature = new StringBuilder(method).append('[');
            // The key only separates argument types for caching; matching happens below.
            for (Object arg : args) signature.append(arg == null ? Void.class.getName() : arg.getClass().getName()).append(';');
            key = signature.append(']').toString();
        }
        Map<String, Optional<Method>> typeMethods = METHODS.get(type);
        Optional<Method> cached = typeMethods.get(key);
        // Checking get first skips computeIfAbsent on a hit, and a miss is cached as empty.
        if (cached == null) cached = typeMethods.computeIfAbsent(key, ignored -> {
            // Only public methods are searched, inherited ones included. The first with a matching
            // name, arity and arguments wins.
            for (Method candidate : type.getMethods()) {
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
                Class<?>[] parameters = candidate.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < parameters.length; i++) ok &= matches(parameters[i], args[i]);
                if (ok) {
                    candidate = publicContract(candidate);
                    candidate.trySetAccessible(); return Optional.of(candidate);
                }
            }
            return Optional.empty();
        });
        Method selected = cached.orElse(null);
        if (selected == null) return null;
        // Unchecked exceptions thrown by the method are rethrown unchanged, and checked ones are
        // wrapped in IllegalStateException. An access failure returns null.
        try { return selected.invoke(object instanceof Class<?> ? null : object, args); }
        catch (IllegalAccessException ignored) { return null; }
        catch (InvocationTargetException failed) {
            if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Native walker operation failed: " + method, failed.getCause());
        }
    }

    /** Prefers the same method on a public superclass when the declaring class is not public. */
    private static Method publicContract(Method candidate) {
        // Invoking the Method of a non-public declaring class can fail access checks, so the first
        // public superclass exposing the signature is used. The original is kept if none does.
        Class<?> owner = candidate.getDeclaringClass();
        if (Modifier.isPublic(owner.getModifiers())) return candidate;
        for (Class<?> walk = owner.getSuperclass(); walk != null; walk = walk.getSuperclass()) {
            if (!Modifier.isPublic(walk.getModifiers())) continue;
            try { return walk.getMethod(candidate.getName(), candidate.getParameterTypes()); }
            catch (NoSuchMethodException ignored) { }
        }
        return candidate;
    }

    private static Field field(Class<?> type, String name) {
        return FIELDS.get(type).computeIfAbsent(name, ignored -> {
            try {
                // getField finds public fields only, including inherited ones.
                Field field = type.getField(name); field.trySetAccessible(); return Optional.of(field);
            } catch (NoSuchFieldException missing) { return Optional.empty(); }
        }).orElse(null);
    }

    private static boolean matches(Class<?> parameter, Object argument) {
        // null fits any reference parameter. A primitive parameter accepts only its exact wrapper,
        // so an Integer never matches a long parameter.
        if (argument == null) return !parameter.isPrimitive();
        if (!parameter.isPrimitive()) return parameter.isInstance(argument);
        return parameter == int.class && argument instanceof Integer || parameter == long.class && argument instanceof Long
                || parameter == double.class && argument instanceof Double || parameter == float.class && argument instanceof Float
                || parameter == boolean.class && argument instanceof Boolean || parameter == short.class && argument instanceof Short
                || parameter == byte.class && argument instanceof Byte || parameter == char.class && argument instanceof Character;
    }
}
