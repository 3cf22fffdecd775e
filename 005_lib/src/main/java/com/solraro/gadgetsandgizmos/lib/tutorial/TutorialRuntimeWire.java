/*
 * Builds a StreamCodec for a catalog packet class reached through a MethodHandles.Lookup. The
 * class must have a constructor taking a Map and a no-argument tutorials() that returns a Map
 * keyed by ResourceLocation. Encoding turns each tutorial into JSON with jsonCatalog and writes a
 * count followed by id and string pairs. Decoding reads the same layout under count, size and
 * duplicate limits and builds the packet from an immutable map.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/// Stream codec helpers for the tutorial catalog packet.
public final class TutorialRuntimeWire {
	private TutorialRuntimeWire() {}

	/// Creates a catalog codec for the lookup's packet class, sending tutorials as JSON.
	@SuppressWarnings("unchecked")
	public static StreamCodec<RegistryFriendlyByteBuf, Object> catalog(MethodHandles.Lookup lookup) {
		try {
			// Both handles are resolved once, when the codec is built, so a packet class that
			// lacks either member fails here instead of on first send.
			var constructor = lookup.findConstructor(lookup.lookupClass(),
					MethodType.methodType(void.class, Map.class));
			var tutorials = lookup.findVirtual(lookup.lookupClass(), "tutorials",
					MethodType.methodType(Map.class));
			return StreamCodec.of((buf, value) -> {
				try {
					var tutorialMap = (Map<ResourceLocation, ?>) tutorials.invoke(value);
					var json = jsonCatalog(tutorialMap);
					buf.writeVarInt(json.size());
					json.forEach((id, source) -> {
						buf.writeResourceLocation(id);
						// Each JSON string is limited to 1 << 18 characters on both sides of the
						// codec.
						buf.writeUtf(source, 1 << 18);
					});
				} catch (Throwable err) { throw failure(err); }
			}, buf -> {
				int count = buf.readVarInt();
				// A catalog may hold 0 to 256 entries.
				if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid tutorial count");
				var json = new LinkedHashMap<ResourceLocation, String>();
				int bytes = 0;
				for (int index = 0; index < count; index++) {
					var id = buf.readResourceLocation();
					var source = buf.readUtf(1 << 18);
					// readUtf limits characters, while this caps the encoded payload.
					bytes += source.getBytes(StandardCharsets.UTF_8).length;
					// The byte total accumulates across all entries, and 1 << 22 is 4,194,304
					// bytes. For example, 300 entries of 14,000 bytes each reach about 4.2 million
					// and fail.
					if (bytes > 1 << 22) throw new IllegalArgumentException("Tutorial catalog exceeds 4 MiB");
					if (json.put(id, source) != null) throw new IllegalArgumentException("Duplicate tutorial " + id);
				}
				try {
					// Map.copyOf yields an unmodifiable map without the read order. The raw Map
					// cast matches the constructor handle's Map parameter type.
					return constructor.invoke((Map) Map.copyOf(json));
				} catch (Throwable err) { throw failure(err); }
			});
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException("Incompatible tutorial catalog packet", err);
		}
	}

	/// Converts typed tutorials to JSON; string values are taken as JSON already.
	public static Map<ResourceLocation, String> jsonCatalog(Map<ResourceLocation, ?> tutorials) {
		// Each value is either passed through as a String or serialized by its public toJson
		// method found through reflection. The returned map is unmodifiable.
		var json = new LinkedHashMap<ResourceLocation, String>();
		tutorials.forEach((id, value) -> {
			if (value instanceof String source) {
				json.put(id, source);
			} else {
				try {
					json.put(id, (String) value.getClass().getMethod("toJson").invoke(value));
				} catch (ReflectiveOperationException err) {
					throw new IllegalArgumentException("Cannot serialize tutorial " + id, err);
				}
			}
		});
		return Map.copyOf(json);
	}

	/**
	 * An Error is thrown from here. A runtime exception is returned for the caller to throw, and a
	 * checked one is wrapped in IllegalStateException.
	 */
	private static RuntimeException failure(Throwable err) {
		if (err instanceof Error error) throw error;
		return err instanceof RuntimeException failure ? failure : new IllegalStateException(err);
	}
}
