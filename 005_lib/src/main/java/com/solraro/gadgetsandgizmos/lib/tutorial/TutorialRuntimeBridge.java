/*
 * Routes calls and values between the tutorial runtimes with the ids gadgetsngizmos and
 * guidedtutorials, using reflection and class names that TutorialRuntime builds from an id and a
 * suffix. `call` finds a public static method by name and argument count, converts the arguments
 * into the target runtime's types with `convert`, and unwraps failures. `convert` walks maps,
 * lists and sets and rebuilds a record from one runtime's package root as the record of the same
 * name in the other. `contract` wraps a source object in a proxy of the target runtime's
 * interface, so hosts and launchers registered on one side can be used by the owner runtime.
 * Reflective failures are raised as IllegalStateException.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.LoadingModList;

import org.jetbrains.annotations.Nullable;

/// Bridges between the tutorial runtimes and the selected runtime classloader.
public final class TutorialRuntimeBridge {
	/**
	 * Holds the peer's isolation query once it is resolved. It is volatile so other threads see
	 * the cached method, and two threads that race only look up the same method twice.
	 */
	private static volatile Method peerIsolation;

	public static boolean foreignIsolationActive() {
		// Both literals are equal, so the peer is always guidedtutorials.
		String peer = "gadgetsngizmos".equals("gadgetsngizmos")
				? "guidedtutorials"
				: "gadgetsngizmos";
		// When the peer runtime is absent this answers false without loading anything from it.
		if (!TutorialRuntime.present(peer)) return false;
		try {
			Method method = peerIsolation;
			if (method == null) {
				var type = findClass(TutorialRuntime.type(peer, "tutorial.TutorialIsolation"));
				try { method = type.getMethod("localActive"); }
				// A peer without the local-scope API only exposes its process-wide flag.
				catch (NoSuchMethodException legacy) { method = type.getMethod("active"); }
				peerIsolation = method;
			}
			// The query is a static no-argument method, so the receiver is null and the boxed
			// result is unboxed to boolean.
			return (boolean) method.invoke(null);
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Cannot share tutorial sandbox isolation", err);
		}
	}

	private TutorialRuntimeBridge() {}

	public static Object call(String suffix, String method, Object... args) {
		return call(TutorialRuntime.owner().id(), suffix, method, args);
	}

	/**
	 * The lookup matches only on name and parameter count, not on parameter types, and takes the
	 * first match in getMethods order. The arguments are converted into the types of runtime `id`
	 * before the call, and the target must be static because the receiver is null.
	 */
	public static Object call(String id, String suffix, String method, Object... args) {
		try {
			var type = findClass(TutorialRuntime.type(id, suffix));
			Method target = Arrays.stream(type.getMethods())
					.filter(entry -> entry.getName().equals(method) && entry.getParameterCount() == args.length)
					.findFirst()
					.orElseThrow(() -> new NoSuchMethodException(type.getName() + '.' + method));
			return invoke(target, null, args, id);
		} catch (ReflectiveOperationException err) {
			// Exceptions the invoked method throws as runtime exceptions or errors are rethrown by
			// `invoke` as they are, so only reflective failures get this wrapper.
			throw new IllegalStateException("Cannot call the selected tutorial runtime's " + suffix + '.' + method, err);
		}
	}

	/// Invokes an optional method only when the selected runtime has it.
	@Nullable
	public static Object callOptional(String suffix, String method, Object... args) {
		// Applies the same name-and-count test as `call`, so a match here means `call` will find a
		// method. A null result can mean either that the method is absent or that it returned
		// null. Only a missing class is treated as a failure.
		try {
			var type = findClass(TutorialRuntime.type(TutorialRuntime.owner().id(), suffix));
			if (Arrays.stream(type.getMethods()).noneMatch(entry ->
					entry.getName().equals(method) && entry.getParameterCount() == args.length)) return null;
			return call(suffix, method, args);
		} catch (ClassNotFoundException err) {
			throw new IllegalStateException(err);
		}
	}

	@Nullable
	public static Object importSchematic(ResourceLocation id,
			CompoundTag tag, String target) {
		// Returns null unless the mod list is available and contains both gadgetsngizmos and
		// sable.
		var mods = LoadingModList.get();
		if (mods == null || mods.getModFileById("gadgetsngizmos") == null
				|| mods.getModFileById("sable") == null) return null;
		try {
			// Uses the gadgetsngizmos importer, then converts its schematic record into the
			// `target` runtime's record type through `convert`.
			var type = Class.forName(TutorialRuntime.type("gadgetsngizmos",
					"tutorial.TutorialSchematicImports"));
			Object schematic = type.getMethod("convert", ResourceLocation.class,
					CompoundTag.class).invoke(null, id, tag);
			return convert(schematic, target);
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Cannot import a tutorial schematic through the library", err);
		}
	}

	public static void linkHistory() {
		// Linking happens only when guidedtutorials is active and gadgetsngizmos is present.
		if (!TutorialRuntime.active("guidedtutorials")
				|| !TutorialRuntime.present("gadgetsngizmos")) return;
		try {
			var api = Class.forName(TutorialRuntime.type("gadgetsngizmos",
					"tutorial.TutorialData$HistoryReset"));
			// The proxy implements the gadgetsngizmos HistoryReset interface. It answers tutorials
			// and reset by calling the owner runtime's TutorialData, and resolves the owner again
			// on every call.
			Object reset = Proxy.newProxyInstance(api.getClassLoader(),
					new Class<?>[] { api }, (proxy, method, args) -> {
						if (method.getName().equals("tutorials")) return call("tutorial.TutorialData", "serverTutorialIds");
						if (method.getName().equals("reset")) {
							// The proxy's args array is passed as the varargs array, so each reset
							// argument is converted and forwarded unchanged in position.
							call("tutorial.TutorialData", "resetHistory", args);
							return null;
						}
						return method.getName().equals("toString") ? "Selected tutorial history" : null;
					});
			// The proxy is wrapped in an explicit array so that it is received as a single
			// argument.
			call("gadgetsngizmos", "tutorial.TutorialData", "setHistoryReset", new Object[] { reset });
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Cannot link the legacy tutorial reset API", err);
		}
	}

	public static Object local(Object value) {
		return convert(value, "gadgetsngizmos");
	}

	/**
	 * Null stays null. A map is rebuilt in insertion order with its keys untouched and only its
	 * values converted. Lists and sets become unmodifiable copies of converted elements. A value
	 * is returned unchanged when its class lies outside both runtime roots, already belongs to
	 * `target`, or is not a record.
	 */
	public static Object convert(Object value, String target) {
		if (value == null) return null;
		if (value instanceof Map<?, ?> map) {
			var converted = new LinkedHashMap<Object, Object>();
			map.forEach((key, item) -> converted.put(key, convert(item, target)));
			return Collections.unmodifiableMap(converted);
		}
		if (value instanceof List<?> list) {
			return list.stream().map(item -> convert(item, target)).toList();
		}
		if (value instanceof Set<?> set) {
			return set.stream().map(item -> convert(item, target)).collect(Collectors.toUnmodifiableSet());
		}
		String source = value.getClass().getName();
		// The origin is decided by the class-name prefix, which is a runtime's root followed by a
		// dot.
		String id = source.startsWith(TutorialRuntime.root("gadgetsngizmos") + '.')
				? "gadgetsngizmos"
				: source.startsWith(TutorialRuntime.root("guidedtutorials") + '.')
						? "guidedtutorials" : null;
		if (id == null || id.equals(target) || !value.getClass().isRecord()) return value;
		// The suffix is the class name below the root. For example, root R and class
		// R.client.tutorial.Step give client.tutorial.Step, which a gadgetsngizmos value rewrites
		// to client.Step before it is looked up under the target root.
		String suffix = source.substring(TutorialRuntime.root(id).length() + 1);
		if (id.equals("gadgetsngizmos")) suffix = suffix.replace("client.tutorial.", "client.");
		try {
			var type = findClass(TutorialRuntime.type(target, suffix));
			// GuidedTutorial is carried across as JSON: toJson is called on the source and
			// fromJson on the target type, instead of copying it component by component.
			if (value.getClass().getSimpleName().equals("GuidedTutorial")) {
				return type.getMethod("fromJson", String.class)
						.invoke(null, value.getClass().getMethod("toJson").invoke(value));
			}
			// The target record's components drive the copy. Each component is read through the
			// source accessor of the same name, converted recursively, and passed to the canonical
			// constructor found from the component types in order.
			var fields = type.getRecordComponents();
			Object[] args = new Object[fields.length];
			Class<?>[] types = new Class<?>[fields.length];
			for (int index = 0; index < fields.length; index++) {
				types[index] = fields[index].getType();
				// When the accessor is missing, a boolean becomes true only if the component is
				// named entryPoint, an int becomes 0, collections become empty, and any other type
				// becomes null.
				try {
					args[index] = convert(value.getClass().getMethod(fields[index].getName()).invoke(value), target);
				} catch (NoSuchMethodException missing) {
					// Components the source record lacks get default values.
					args[index] = types[index] == boolean.class ? fields[index].getName().equals("entryPoint")
							: types[index] == int.class ? 0
							: List.class.isAssignableFrom(types[index]) ? List.of()
							: Set.class.isAssignableFrom(types[index]) ? Set.of()
							: Map.class.isAssignableFrom(types[index]) ? Map.of() : null;
				}
			}
			return type.getConstructor(types).newInstance(args);
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Cannot adapt tutorial API value " + source, err);
		}
	}

	/**
	 * `host` and `launcher` differ only in the contract interface they adapt.
	 */
	public static Object host(Object source, String from, String to) {
		return contract(source, from, to, "client.TutorialHost");
	}

	public static Object launcher(Object source, String from, String to) {
		return contract(source, from, to, "client.TutorialLaunchers$Launcher");
	}

	private static Object contract(Object source, String from, String to, String contract) {
		// An absent contract stays absent.
		if (source == null) return null;
		try {
			// The source interface is loaded without initialization through the source object's
			// own loader, so it matches the type the source actually implements. The target
			// interface is loaded through `findClass`, and the proxy is defined in the target's
			// loader.
			var sourceApi = Class.forName(TutorialRuntime.type(from, contract), false, source.getClass().getClassLoader());
			var targetApi = findClass(TutorialRuntime.type(to, contract));
			return Proxy.newProxyInstance(targetApi.getClassLoader(), new Class<?>[] { targetApi },
					(proxy, method, args) -> {
						// Object methods are answered by the proxy itself. hashCode is the proxy's
						// identity hash and equals is identity, so two adapters of the same source
						// are never equal.
						if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
							case "toString" -> "Tutorial host adapter for " + source;
							case "hashCode" -> System.identityHashCode(proxy);
							default -> proxy == args[0];
						};
						// Proxy passes null args for methods with no parameters, so this array
						// keeps the count match and the invocation uniform.
						Object[] parameters = args == null ? new Object[0] : args;
						Method original = Arrays.stream(sourceApi.getMethods())
								.filter(entry -> entry.getName().equals(method.getName())
										&& entry.getParameterCount() == parameters.length)
								.findFirst()
								.orElse(null);
						// Methods missing from the source contract fall back to their
						// default implementation, invoked through this proxy.
						if (original == null && method.isDefault()) {
							return InvocationHandler.invokeDefault(proxy, method, parameters);
						}
						if (original == null) throw new NoSuchMethodException(method.getName());
						// Arguments are converted into the source runtime's types, and the result
						// is converted back into the target runtime's types.
						return convert(invoke(original, source, parameters, from), to);
					});
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Cannot adapt a tutorial host", err);
		}
	}

	/**
	 * Registers the launcher with the owner runtime under an alias in the `from` namespace. For
	 * example, id a:b forwarded from guidedtutorials becomes guidedtutorials:runtime_launcher/a/b,
	 * with the launcher adapted from `from` to the owner.
	 */
	public static void forwardLauncher(ResourceLocation id, Object launcher, String from) {
		String winner = TutorialRuntime.owner().id();
		var alias = ResourceLocation.fromNamespaceAndPath(from,
				"runtime_launcher/" + id.getNamespace() + '/' + id.getPath());
		call(winner, "client.TutorialLaunchers", "register", new Object[] { alias, launcher(launcher, from, winner) });
	}

	@SuppressWarnings("unchecked")
	public static void forwardAdapter(Object id, Function<?, ?> adapter, String from) {
		String winner = TutorialRuntime.owner().id();
		var screenAdapter = (Function<Object, Object>) adapter;
		var original = (ResourceLocation) id;
		var alias = ResourceLocation.fromNamespaceAndPath(from,
				"runtime_adapter/" + original.getNamespace() + '/' + original.getPath());
		// The registered function wraps the original adapter, so every host it produces is adapted
		// from `from` to the owner at call time. A null host stays null.
		call(winner, "client.GuidedTutorials", "register",
				new Object[] { alias, (Function<Object, Object>)
						screen -> host(screenAdapter.apply(screen), from, winner) });
	}

	private static Class<?> findClass(String name) throws ClassNotFoundException {
		// Class.forName with true initializes the class. The context loader is tried only after
		// this class's own loader fails.
		try { return Class.forName(name, true, TutorialRuntimeBridge.class.getClassLoader()); } catch (ClassNotFoundException missing) {
			// Fall back to the context loader when this loader cannot see the class.
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		}
	}

	/**
	 * Converts every argument into the `target` runtime's types before invoking. When the invoked
	 * method throws, a runtime exception or error cause is rethrown directly so callers see the
	 * original. Checked causes stay wrapped and reach callers as ReflectiveOperationException.
	 */
	private static Object invoke(Method method, Object receiver, Object[] args, String target)
			throws ReflectiveOperationException {
		Object[] converted = new Object[args.length];
		for (int index = 0; index < args.length; index++) converted[index] = convert(args[index], target);
		try { return method.invoke(receiver, converted); } catch (InvocationTargetException err) {
			if (err.getCause() instanceof RuntimeException failure) throw failure;
			if (err.getCause() instanceof Error error) throw error;
			throw err;
		}
	}
}
