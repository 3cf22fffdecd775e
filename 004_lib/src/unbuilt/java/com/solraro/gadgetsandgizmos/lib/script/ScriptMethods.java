/*
 * Keeps a table of named functions that scripts can call, where each entry takes a list of script
 * values and returns an array of results. Entries come from four sources: plain lambdas, methods
 * annotated with ScriptFunctionBinding, one named Java method resolved by overload at call time,
 * and a block entity's readable and writable data fields. The reflective paths turn each script
 * value into the Java parameter type through the two argument overloads. call looks a name up and
 * runs its entry.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapterRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ScriptMethods {
    /**
     * Entries are keyed by exposed name, and rebinding a name replaces the earlier entry.
     */
    private final Map<String, Call> methods = new LinkedHashMap<>();

    public ScriptMethods bind(String name, Call call) {
        // A null call is rejected here rather than when a script calls the name.
        methods.put(name, Objects.requireNonNull(call));
        return this;
    }

    public ScriptMethods bind(ScriptPeripheralBinding binding) {
        // getMethods returns public methods only, inherited ones included.
        for (Method method : binding.getClass().getMethods()) {
            ScriptFunctionBinding annotation = method.getAnnotation(ScriptFunctionBinding.class);
            // Synthetic and bridge methods are skipped, so a covariant override is not bound
            // twice.
            if (annotation == null || method.isSynthetic() || method.isBridge()) continue;
            // An annotation with no names binds the Java method name, and several names bind the
            // same method as aliases.
            String[] names = annotation.value().length == 0 ? new String[]{method.getName()} : annotation.value();
            for (String name : names)
                bind(name, args -> invoke(binding, method, args));
        }
        // Runs after the annotated methods, so anything it binds through bind under a name already
        // in use replaces the annotated entry.
        binding.bindMethods(this);
        return this;
    }

    /**
     * Parameters are filled left to right. A ScriptArguments parameter takes every remaining
     * value, so for m(String, ScriptArguments) called with ["a", 1, 2] the method gets "a" and the
     * list [1, 2]. Any parameter after it gets null, which fails unless it is Optional.
     */
    private static Object[] invoke(Object target, Method method, List<Object> args) throws Exception {
        Type[] types = method.getGenericParameterTypes();
        Object[] vals = new Object[types.length];
        int idx = 0;
        for (int param = 0; param < types.length; param++) {
            if (types[param] == ScriptArguments.class) {
                vals[param] = new ScriptArguments(args.subList(idx, args.size()));
                idx = args.size();
            } else vals[param] = argument(idx < args.size() ? args.get(idx++) : null, types[param]);
        }
        // Extra values are only accepted by a ScriptArguments parameter.
        if (idx < args.size()) throw new ScriptException("Too many arguments for '" + method.getName() + "'");
        try {
            Object res = method.invoke(target, vals);
            // A void method returns no results, an Object[] result is spread into several results,
            // and anything else, null included, becomes one result.
            return method.getReturnType() == void.class ? new Object[0] :
                    res instanceof Object[] array ? array : new Object[]{res};
        } catch (InvocationTargetException ex) {
            // The method's own exception is rethrown unwrapped, and a non-Exception cause such as
            // an Error becomes a ScriptException.
            if (ex.getCause() instanceof Exception cause) throw cause;
            throw new ScriptException("Device call failed: " + ex.getCause().getMessage());
        }
    }

    public Set<String> names() {
        // The copy is immutable and does not keep binding order.
        return Set.copyOf(methods.keySet());
    }

    public Object[] call(String name, List<Object> args) throws Exception {
        Call call = methods.get(name);
        if (call == null) throw new IllegalArgumentException("No such method '" + name + "'");
        return call.invoke(args);
    }

    /**
     * Overloads are chosen per call and in getMethods order, which is unspecified. A candidate is
     * skipped when it has fewer parameters than there are values or when any value fails to
     * convert. With no public method of that name, nothing is bound and no error is raised.
     */
    public ScriptMethods bind(Object target, String exposed, String nativeName) {
        List<Method> candidates = Arrays.stream(target.getClass().getMethods())
                .filter(method -> method.getName().equals(nativeName) && !method.isSynthetic()).toList();
        if (candidates.isEmpty()) return this;
        return bind(exposed, args -> {
            for (Method method : candidates) {
                Class<?>[] types = method.getParameterTypes();
                if (args.size() > types.length) continue;
                Object[] vals = new Object[types.length];
                boolean valid = true;
                for (int idx = 0; idx < types.length; idx++) {
                    try {
                        // A missing trailing value becomes null, so it only matches an Optional
                        // parameter.
                        vals[idx] = argument(idx < args.size() ? args.get(idx) : null, types[idx]);
                    } catch (IllegalArgumentException ex) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) continue;
                try {
                    Object res = method.invoke(target, vals);
                    // Unlike the annotated path, an array result is not spread.
                    return method.getReturnType() == void.class ? new Object[0] : new Object[]{res};
                } catch (InvocationTargetException ex) {
                    Throwable thrown = ex.getCause();
                    // An exception thrown by the invoked method stops the search instead of trying
                    // the next overload.
                    if (thrown instanceof Exception cause) throw cause;
                    throw new IllegalArgumentException("Device call failed", ex.getCause());
                }
            }
            throw new IllegalArgumentException("Invalid arguments for '" + exposed + "'");
        });
    }

    /**
     * Adds getX for every readable field, plus isX when its type is "boolean", and setX for every
     * writable field, so "max_speed" becomes getMaxSpeed. putIfAbsent keeps any entry already
     * bound under those names. getData and setData go through bind, which overwrites.
     */
    public ScriptMethods data(BlockEntity target) {
        Map<String, String> readable = BlockEntityDataAdapterRegistry.readableData(target);
        Map<String, String> writable = BlockEntityDataAdapterRegistry.writableData(target);
        readable.forEach((field, type) -> {
            String suffix = suffix(field);
            Call read = args -> {
                if (!args.isEmpty()) throw new IllegalArgumentException("Expected no arguments");
                GraphValue val = BlockEntityDataAdapterRegistry.read(target, field);
                // A null read still yields one result.
                return new Object[]{val == null ? null : ScriptValues.encode(val)};
            };
            methods.putIfAbsent("get" + suffix, read);
            if ("boolean".equals(type)) methods.putIfAbsent("is" + suffix, read);
        });
        writable.forEach((field, type) -> methods.putIfAbsent("set" + suffix(field), args -> {
            if (args.size() != 1) throw new IllegalArgumentException("Expected one value");
            // The value is converted using the field's declared type from the writable map.
            GraphValue val = ScriptValues.outputs(Map.of("value", args.getFirst()), Map.of("value", type)).get("value");
            BlockEntityDataAdapterRegistry.write(target, field, val);
            return new Object[0];
        }));
        bind("getData", args -> {
            // A value that is not a known key, including one that is not a String, fails here, so
            // the cast below only meets known field names.
            if (args.size() != 1 || !readable.containsKey(args.getFirst()))
                throw new IllegalArgumentException("Unknown readable field");
            return new Object[]{ScriptValues.encode(BlockEntityDataAdapterRegistry.read(target, (String) args.getFirst()))};
        });
        bind("setData", args -> {
            if (args.size() != 2 || !writable.containsKey(args.getFirst()))
                throw new IllegalArgumentException("Unknown writable field");
            String field = (String) args.getFirst();
            GraphValue val = ScriptValues.outputs(Map.of("value", args.get(1)), Map.of("value", writable.get(field))).get("value");
            // Unlike setX, this returns the result of the write.
            return new Object[]{BlockEntityDataAdapterRegistry.write(target, field, val)};
        });
        return this;
    }

    /**
     * Drops '_', '-' and ' ' and upper-cases the first character and each character after a
     * separator. For example "fluid-level amount" becomes "FluidLevelAmount", and consecutive
     * separators act as one.
     */
    private static String suffix(String field) {
        StringBuilder res = new StringBuilder();
        boolean upper = true;
        for (char ch : field.toCharArray()) {
            if (ch == '_' || ch == '-' || ch == ' ') {
                upper = true;
            } else {
                res.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        return res.toString();
    }

    /**
     * Optional<T> wraps a recursively converted value, or is empty for null. Other generic types
     * are checked against their raw class.
     */
    private static Object argument(Object val, Type type) {
        if (type instanceof ParameterizedType generic) {
            if (generic.getRawType() == Optional.class)
                return val == null ? Optional.empty() : Optional.of(argument(val, generic.getActualTypeArguments()[0]));
            type = generic.getRawType();
        }
        return argument(val, (Class<?>) type);
    }

    private static Object argument(Object val, Class<?> type) {
        // A raw Optional wraps the value without converting it.
        if (type == Optional.class) return Optional.ofNullable(val);
        if (val == null) throw new IllegalArgumentException("Missing argument");
        if (type == String.class && val instanceof String) return val;
        if ((type == boolean.class || type == Boolean.class) && val instanceof Boolean) return val;
        // Numbers convert between double, float, int and long, so 3.7 for an int becomes 3. NaN
        // and infinities are rejected for every target.
        if (val instanceof Number num) {
            if (!Double.isFinite(num.doubleValue()))
                throw new IllegalArgumentException("Expected a finite number");
            if (type == double.class || type == Double.class) return num.doubleValue();
            if (type == float.class || type == Float.class) return num.floatValue();
            if (type == int.class || type == Integer.class) return num.intValue();
            if (type == long.class || type == Long.class) return num.longValue();
        }
        // Enum names are matched upper-cased, so "north" finds NORTH, and an unknown name throws
        // IllegalArgumentException.
        if (type.isEnum() && val instanceof String text)
            return Enum.valueOf((Class<Enum>) type, text.toUpperCase(Locale.ROOT));
        // Any other value passes only if it already has the parameter type.
        if (type.isInstance(val)) return val;
        throw new IllegalArgumentException("Invalid argument type");
    }

    @FunctionalInterface
    public interface Call {
        Object[] invoke(List<Object> args) throws Exception;
    }
}
