/*
 * Reads one optional field from either an NBT compound or JSON text, calling the decoder when the
 * field is found and the missing supplier otherwise, so callers get a value in both cases.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class GraphStructuredFields {
	private GraphStructuredFields() {
	}

	public static <V> V select(CompoundTag payload, Collection<String> keys, String key,
			Function<Tag, V> decoder, Supplier<V> missing) {
		// A key must be listed in keys and present in the payload; a key stored in the payload but
		// not listed still counts as missing.
		if (key == null || !keys.contains(key) || !payload.contains(key)) {
			return missing.get();
		}
		return decoder.apply(payload.get(key));
	}

	public static <V> V selectJson(String text, String key, Function<JsonElement, V> decoder,
			Supplier<V> missing) {
		if (text == null || text.isBlank() || key == null) {
			return missing.get();
		}
		try {
			JsonElement root = JsonParser.parseString(text);
			JsonElement value = null;
			if (root.isJsonObject()) {
				value = root.getAsJsonObject().get(key);
			} else if (root.isJsonArray()) {
				int index = Integer.parseInt(key);
				// Comparing against toString rejects indices such as "01" or "+1", which parse to
				// 1 but don't match "1".
				if (index >= 0 && index < root.getAsJsonArray().size()
					&& Integer.toString(index).equals(key)) {
					value = root.getAsJsonArray().get(index);
				}
			}
			if (value != null) {
				return decoder.apply(value);
			}
		} catch (RuntimeException ignored) {
			// Malformed JSON or a non-numeric array index falls through to the missing value.
		}
		return missing.get();
	}
}
