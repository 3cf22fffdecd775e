/*
 * Keeps a table of script-visible method names, each mapped to a Call that converts script
 * arguments and invokes host code. Entries come from three sources: public methods marked with
 * ScriptFunctionBinding (found by reflection and cached per class), Java overloads grouped under
 * one exposed name, and block entity data fields reached through BlockEntityDataAdapterRegistry.
 * Both reflective paths share the argument conversion at the end of the class. call dispatches by
 * name. Any later registration under a name replaces the earlier one, except the data getters and
 * setters, which never displace an existing entry.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapterRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds the named methods a script can call on a device.
 */
public final class ScriptMethods {
	/**
	 * Calls a bound script method with exact script arguments.
	 */
	@FunctionalInterface
	public interface Call {
		/**
		 * Invokes the host method.
		 *
		 * @param args script arguments
		 * @return returned script values
		 * @throws Exception if the host method fails
		 */
		Object[] invoke(List<Object> args) throws Exception;
	}

	/**
	 * One annotated method and every script name it is exposed under.
	 */
	private record Binding(Method method, List<String> names) {
	}

	/**
	 * Computed once per runtime class and reused for every object of that class. getMethods yields
	 * public methods, including inherited ones; synthetic and bridge methods are skipped so a
	 * covariant override is not bound twice. An annotation with no values exposes the Java method
	 * name.
	 */
	private static final ClassValue<List<Binding>> BINDINGS = new ClassValue<>() {
		@Override
		protected List<Binding> computeValue(Class<?> type) {
			var bindings = new ArrayList<Binding>();
			for (var method : type.getMethods()) {
				var annotation = method.getAnnotation(ScriptFunctionBinding.class);
				if (annotation != null && !method.isSynthetic() && !method.isBridge())
					bindings.add(new Binding(method, annotation.value().length == 0
							? List.of(method.getName())
							: List.of(annotation.value())));
			}
			return List.copyOf(bindings);
		}
	};

	/**
	 * Insertion-ordered so registration order is kept; put replaces an existing name, putIfAbsent
	 * keeps it.
	 */
	private final Map<String, Call> methods = new LinkedHashMap<>();

	/**
	 * Registers one method under a stable script name.
	 *
	 * @param name script method name
	 * @param call native invocation
	 * @return this
	 */
	public ScriptMethods bind(String name, Call call) {
		// A later bind under the same name replaces the earlier call.
		methods.put(name, Objects.requireNonNull(call));
		return this;
	}

	/**
	 * Registers the annotated methods of a native peripheral object, then lets
	 * it bind further methods itself.
	 *
	 * @param binding object whose annotated methods are exposed
	 * @return this
	 */
	public ScriptMethods bind(ScriptPeripheralBinding binding) {
		// Annotated methods are registered first, so anything bindMethods registers under the same
		// name overrides them.
		for (var entry : BINDINGS.get(binding.getClass()))
			for (var name : entry.names())
				bind(name, arguments -> invoke(binding, entry.method(), arguments));
		binding.bindMethods(this);
		return this;
	}

	/**
	 * Arguments are consumed left to right, one per parameter. A ScriptArguments parameter takes
	 * every remaining argument as a sublist. Missing trailing arguments arrive as null, which only
	 * Optional parameters accept. For example, a method taking (String, Optional<Integer>) called
	 * with ["a"] gets "a" and Optional.empty(). Called with ["a", 2.0, true], one argument is left
	 * unconsumed and the call is rejected.
	 */
	private static Object[] invoke(Object target, Method method, List<Object> arguments) throws Exception {
		var parameters = method.getGenericParameterTypes();
		var values = new Object[parameters.length];
		var index = 0;
		for (var i = 0; i < parameters.length; i++)
			if (parameters[i] == ScriptArguments.class) {
				values[i] = new ScriptArguments(arguments.subList(index, arguments.size()));
				index = arguments.size();
			} else
				values[i] = argument(index < arguments.size() ? arguments.get(index++) : null, parameters[i]);
		// Runs before the host method is invoked, so surplus arguments never cause side effects.
		if (index < arguments.size())
			throw new ScriptException("Too many arguments for '" + method.getName() + "'");
		try {
			// A void method yields no values; an Object[] result is spread into several values;
			// any other result, including null, becomes one value.
			var result = method.invoke(target, values);
			return method.getReturnType() == void.class ? new Object[0]
					: result instanceof Object[] array ? array : new Object[] {result};
		} catch (InvocationTargetException exception) {
			// Exceptions thrown by the host method propagate unwrapped; only an Error cause is
			// reduced to a ScriptException carrying its message.
			if (exception.getCause() instanceof Exception cause) throw cause;
			throw new ScriptException("Device call failed: " + exception.getCause().getMessage());
		}
	}

	/**
	 * Returns the exposed method names.
	 *
	 * @return an unmodifiable copy of the names
	 */
	public Set<String> names() {return Set.copyOf(methods.keySet());}

	/**
	 * Calls one exposed method by name.
	 *
	 * @param name exposed method name
	 * @param arguments script arguments
	 * @return returned values
	 * @throws Exception if the method does not exist or the host method fails
	 */
	public Object[] call(String name, List<Object> arguments) throws Exception {
		var call = methods.get(name);
		// Unknown names are reported the same way as argument errors, as IllegalArgumentException.
		if (call == null) throw new IllegalArgumentException("No such method '" + name + "'");
		return call.invoke(arguments);
	}

	/**
	 * Registers Java overloads under one exposed script name.
	 */
	public ScriptMethods bind(Object target, String exposed, String nativeName) {
		// If nothing matches nativeName, no script name is registered at all.
		var candidates = Arrays.stream(target.getClass().getMethods())
				.filter(method -> method.getName().equals(nativeName) && !method.isSynthetic())
				.toList();
		if (candidates.isEmpty()) return this;
		// Candidates are tried in getMethods order, and the first whose raw parameter types accept
		// every argument is invoked. A conversion failure, including an unknown enum constant,
		// moves on to the next overload. Unlike the annotated path, an array result is returned as
		// a single value. Optional parameters receive Optional.ofNullable of the raw argument,
		// with the inner value left unconverted.
		return bind(exposed, arguments -> {
			for (var method : candidates) {
				var types = method.getParameterTypes();
				if (arguments.size() > types.length) continue;
				var values = new Object[types.length];
				var matches = true;
				for (var i = 0; i < types.length; i++)
					try {values[i] = argument(i < arguments.size() ? arguments.get(i) : null, types[i]);}
					catch (IllegalArgumentException exception) {matches = false;
						break;
					}
				if (matches)
					try {
						var result = method.invoke(target, values);
						return method.getReturnType() == void.class ? new Object[0] : new Object[] {result};
					} catch (InvocationTargetException exception) {
						if (exception.getCause() instanceof Exception cause) throw cause;
						throw new IllegalArgumentException("Device call failed", exception.getCause());
					}
			}
			throw new IllegalArgumentException("Invalid arguments for '" + exposed + "'");
		});
	}

	/**
	 * Exposes one block entity through its {@code get*}, {@code is*}, and
	 * {@code set*} operations where supported, plus {@code getData} and
	 * {@code setData}.
	 */
	public ScriptMethods data(BlockEntity target) {
		// Both maps are keyed by field name and give the field's type name; the type chooses the
		// "is" alias and drives value conversion.
		var readable = BlockEntityDataAdapterRegistry.readableData(target);
		var writable = BlockEntityDataAdapterRegistry.writableData(target);
		readable.forEach((field, type) -> {
			// For example, field "max_speed" gives getMaxSpeed and, for a boolean field,
			// isMaxSpeed as well.
			var suffix = suffix(field);
			Call read = arguments -> {
				if (!arguments.isEmpty()) throw new IllegalArgumentException("Expected no arguments");
				var value = BlockEntityDataAdapterRegistry.read(target, field);
				return new Object[] {value == null ? null : ScriptValues.encode(value)};
			};
			// putIfAbsent keeps any method already bound under the same generated name.
			methods.putIfAbsent("get" + suffix, read);
			if ("boolean".equals(type)) methods.putIfAbsent("is" + suffix, read);
		});
		writable.forEach((field, type) -> methods.putIfAbsent("set" + suffix(field), arguments -> {
			if (arguments.size() != 1) throw new IllegalArgumentException("Expected one value");
			// The script value is converted to the field's declared type before the write.
			var value = ScriptValues.outputs(Map.of("value", arguments.getFirst()),
					Map.of("value", type)).get("value");
			BlockEntityDataAdapterRegistry.write(target, field, value);
			return new Object[0];
		}));
		bind("getData", arguments -> {
			// Only field names reported as readable are accepted, so the cast on the next lines
			// cannot see a non-readable key.
			if (arguments.size() != 1 || !readable.containsKey(arguments.getFirst()))
				throw new IllegalArgumentException("Unknown readable field");
			return new Object[] {ScriptValues.encode(
					BlockEntityDataAdapterRegistry.read(target, (String) arguments.getFirst()))};
		});
		// Unlike the generated setters, this returns whatever the registry's write reports.
		bind("setData", arguments -> {
			if (arguments.size() != 2 || !writable.containsKey(arguments.getFirst()))
				throw new IllegalArgumentException("Unknown writable field");
			var field = (String) arguments.getFirst();
			var value = ScriptValues.outputs(Map.of("value", arguments.get(1)),
					Map.of("value", writable.get(field))).get("value");
			return new Object[] {BlockEntityDataAdapterRegistry.write(target, field, value)};
		});
		return this;
	}

	/**
	 * Drops '_', '-' and ' ' and uppercases the following character and the first character; other
	 * characters keep their case. "redstone-level" becomes "RedstoneLevel".
	 */
	private static String suffix(String field) {
		var result = new StringBuilder();
		var upper = true;
		for (var character : field.toCharArray()) {
			if (character == '_' || character == '-' || character == ' ') upper = true;
			else {
				result.append(upper ? Character.toUpperCase(character) : character);
				upper = false;
			}
		}
		return result.toString();
	}

	/**
	 * Optional<T> is unwrapped recursively so its content is converted to T, and null gives
	 * Optional.empty(). Any other parameterized type is checked against its raw class only.
	 */
	private static Object argument(Object value, Type type) {
		if (type instanceof ParameterizedType generic) {
			if (generic.getRawType() == Optional.class)
				return value == null ? Optional.empty()
						: Optional.of(argument(value, generic.getActualTypeArguments()[0]));
			type = generic.getRawType();
		}
		return argument(value, (Class<?>) type);
	}

	private static Object argument(Object value, Class<?> type) {
		// Checked before the null test so that a raw Optional parameter may be omitted.
		if (type == Optional.class) return Optional.ofNullable(value);
		if (value == null) throw new IllegalArgumentException("Missing argument");
		if (type == String.class && value instanceof String) return value;
		if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return value;
		if (value instanceof Number number) {
			// NaN and infinities are rejected for every numeric target. Finite values narrow
			// through Number, so 3.7 becomes 3 for an int parameter.
			if (!Double.isFinite(number.doubleValue())) throw new IllegalArgumentException("Expected a finite number");
			if (type == double.class || type == Double.class) return number.doubleValue();
			if (type == float.class || type == Float.class) return number.floatValue();
			if (type == int.class || type == Integer.class) return number.intValue();
			if (type == long.class || type == Long.class) return number.longValue();
		}
		// Enum names are matched after uppercasing in the root locale, so "north" selects NORTH.
		if (type.isEnum() && value instanceof String text)
			return Enum.valueOf(type.asSubclass(Enum.class), text.toUpperCase(Locale.ROOT));
		// Last resort: the value is passed unchanged if it already has the parameter's type.
		if (type.isInstance(value)) return value;
		throw new IllegalArgumentException("Invalid argument type");
	}
}
