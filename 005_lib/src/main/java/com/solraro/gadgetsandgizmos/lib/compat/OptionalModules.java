/*
 * Gates optional modules on a properties manifest. Its "requires.<class>" entries list
 * comma-separated mod ids a class needs, and its "subscriber.<class>" entries name event
 * subscriber classes with colon-separated settings. Each manifest path is read once and cached,
 * from this class's own resources or else from the mod file whose id is the path's third segment.
 * isAvailable resolves requirements, registerSubscribers binds listener classes to the mod or game
 * bus, and invoke calls a static entrypoint by reflection, each only after the availability check.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;

public final class OptionalModules {
	/**
	 * Follows the /META-INF/<id>/modules.properties shape that manifestStream requires for its
	 * fallback lookup.
	 */
	private static final String LIBRARY_MANIFEST = "/META-INF/gadgetsngizmos/modules.properties";
	/**
	 * Parsed manifests by path; computeIfAbsent reads each once, and a failed read throws without
	 * caching anything.
	 */
	private static final Map<String, Properties> MANIFESTS = new ConcurrentHashMap<>();
	/**
	 * Subscriber class names already bound, shared across all manifests, so a class listed twice
	 * or registered twice is bound once.
	 */
	private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

	private OptionalModules() {}

	/// Nested classes fall back to the nearest enclosing class that the manifest lists.
	public static boolean isAvailable(String name) {
		return isAvailable(name, LIBRARY_MANIFEST);
	}

	public static boolean isAvailable(String name, String manifest) {
		Properties modules = MANIFESTS.computeIfAbsent(manifest, OptionalModules::readModules);
		String key = name;
		// For "a.B$C$D" with only requires.a.B listed, the loop tries a.B$C$D, then a.B$C, then
		// a.B, and stops once no dollar sign remains.
		while (!modules.containsKey("requires." + key) && key.contains("$")) {
			key = key.substring(0, key.lastIndexOf('$'));
		}
		// A class with no entry, or a blank one, counts as available; otherwise every listed id
		// must be loaded, and ids are not trimmed, so spaces after commas become part of the id.
		String mods = modules.getProperty("requires." + key, "");
		return mods.isBlank() || Arrays.stream(mods.split(",")).allMatch(MixinCompatibility::isModLoaded);
	}

	/// Registers the manifest's subscribers by reflection; listeners for mod-bus events go to the mod bus,
	/// all others to the game bus.
	public static void registerSubscribers(IEventBus modEventBus, boolean client) {
		registerSubscribers(modEventBus, client, LIBRARY_MANIFEST);
	}

	public static void registerSubscribers(IEventBus modEventBus, boolean client, String manifest) {
		Properties modules = MANIFESTS.computeIfAbsent(manifest, OptionalModules::readModules);
		// Sorting the keys makes registration order the same on every run.
		modules.stringPropertyNames().stream()
			.filter(key -> key.startsWith("subscriber."))
			.sorted()
			.forEach(key -> {
				String name = key.substring("subscriber.".length());
				// The value must contain a colon, because settings[1] is read and a value without
				// one throws ArrayIndexOutOfBoundsException.
				String[] settings = modules.getProperty(key).split(":");
				boolean clientOnly = settings[1].equals("CLIENT");
				// Client-only entries are bound only by a client call on a client dist, and all
				// other entries only by a non-client call.
				if (clientOnly != client || clientOnly && !FMLEnvironment.dist.isClient() || !isAvailable(name, manifest)) {
					return;
				}
				// SERVER entries are also skipped whenever the dist is a client.
				if (settings[1].equals("SERVER") && FMLEnvironment.dist.isClient()) {
					return;
				}
				// The name is marked before the class loads, so later calls skip it even if
				// loading below fails.
				if (!REGISTERED.add(name)) {
					return;
				}
				try {
					// Class.forName here also initializes the class.
					Class<?> type = Class.forName(name);
					List<Method> listeners = Arrays.stream(type.getDeclaredMethods())
						.filter(method -> method.isAnnotationPresent(SubscribeEvent.class))
						.toList();
					LinkedHashMap<IEventBus, List<Method>> buses = new LinkedHashMap<>();
					for (Method listener : listeners) {
						// Every annotated listener must be static with a single Event parameter,
						// or the whole registration fails.
						if (!Modifier.isStatic(listener.getModifiers())
							|| listener.getParameterCount() != 1
							|| !Event.class.isAssignableFrom(listener.getParameterTypes()[0])) {
							throw new IllegalArgumentException("Invalid optional subscriber method: " + listener);
						}
						// The parameter type alone decides the bus: mod-bus event types go to the
						// mod bus, everything else to NeoForge.EVENT_BUS.
						IEventBus bus = IModBusEvent.class.isAssignableFrom(listener.getParameterTypes()[0])
							? modEventBus
							: NeoForge.EVENT_BUS;
						buses.computeIfAbsent(bus, ignored -> new ArrayList<>()).add(listener);
					}
					buses.forEach((targetBus, methods) -> {
						// When all listeners share one bus the class is registered whole;
						// otherwise register is called on each bus with each of its Method
						// objects. A class with no listeners registers nothing.
						if (buses.size() == 1) {
							targetBus.register(type);
						} else {
							methods.forEach(targetBus::register);
						}
					});
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException("Cannot register optional subscriber " + name, ex);
				}
			});
	}

	/// Calls a static optional-module entrypoint only after its manifest availability check passes.
	public static void invoke(String name, String method, Object... args) {
		if (!isAvailable(name)) {
			return;
		}
		try {
			// getMethods sees only public methods, inherited ones included.
			List<Method> matches = Arrays.stream(Class.forName(name).getMethods())
				.filter(candidate -> {
					if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) {
						return false;
					}
					Class<?>[] types = candidate.getParameterTypes();
					for (int idx = 0; idx < types.length; idx++) {
						// A null argument matches any parameter type, so overloads that differ
						// only where null is passed both match.
						if (args[idx] != null && !MethodType.methodType(types[idx]).wrap().returnType().isInstance(args[idx])) {
							return false;
						}
					}
					return true;
				})
				.toList();
			// No match at all also throws here, under the same message.
			if (matches.size() != 1) {
				throw new IllegalStateException("Ambiguous optional module entrypoint " + name + "#" + method);
			}
			// The null receiver means the entrypoint must be static.
			matches.getFirst().invoke(null, args);
		} catch (InvocationTargetException ex) {
			// The entrypoint's own exception is unwrapped and passed on as the cause.
			throw new IllegalStateException("Optional module failed: " + name + "#" + method, ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot load optional module " + name + "#" + method, ex);
		}
	}

	private static Properties readModules(String manifest) {
		Properties modules = new Properties();
		// A missing manifest throws rather than yielding an empty one, so every later availability
		// check for that path throws too.
		try (var stream = manifestStream(manifest)) {
			if (stream == null) {
				throw new IllegalStateException("The optional module manifest is missing: " + manifest);
			}
			modules.load(stream);
			return modules;
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read optional library modules", ex);
		}
	}

	private static InputStream manifestStream(String manifest) throws IOException {
		// The leading slash makes this an absolute classpath lookup.
		InputStream local = OptionalModules.class.getResourceAsStream(manifest);
		if (local != null) {
			return local;
		}
		String[] parts = manifest.split("/");
		// For example "/META-INF/foo/modules.properties" splits into "", "META-INF", "foo" and
		// "modules.properties", giving four parts and mod id "foo".
		if (parts.length != 4 || !parts[1].equals("META-INF") || !parts[3].equals("modules.properties")) {
			throw new IllegalArgumentException("Invalid optional module manifest: " + manifest);
		}
		var loading = LoadingModList.get();
		var info = loading == null ? null : loading.getModFileById(parts[2]);
		// An unknown mod id or no loading list yields null, which readModules turns into a
		// missing-manifest error.
		if (info == null) {
			return null;
		}
		// The leading slash is dropped because the lookup is relative to the mod file's root.
		Path path = info.getFile().findResource(manifest.substring(1));
		return Files.isRegularFile(path) ? Files.newInputStream(path) : null;
	}
}
