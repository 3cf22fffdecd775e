/*
 * Renders NBT values as short text previews and reports the value kind of selected compound
 * entries. text and append walk the tag recursively into one shared builder, and add enforces the
 * character limit on every piece.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class GraphValuePreview {
	private GraphValuePreview() {
	}

	// Builds a preview of at most `limit` characters. Arrays show only their
	// length, and nesting deeper than 16 levels is shown as "...".
	public static String text(Tag tag, int limit) {
		if (limit <= 0) return "";
		// Capacity is capped at 512, so a large limit doesn't allocate a huge buffer up front.
		StringBuilder value = new StringBuilder(Math.min(limit, 512));
		append(value, tag, limit, 0);
		return value.toString();
	}

	public static Map<String, String> entryTypes(CompoundTag payload, Collection<String> keys,
		int limit) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String key : keys) {
			// Stops after limit entries; keys absent from the payload are skipped and don't count
			// toward the limit.
			if (result.size() >= limit) break;
			Tag value = payload.get(key);
			if (value != null) result.put(key, type(value));
		}
		return GraphPortOrder.copy(result);
	}

	private static String type(Tag tag) {
		if (tag instanceof CompoundTag compound) {
			// A compound with a string Type and a compound Payload reports its own Type; any other
			// compound is a plain map.
			return compound.contains("Type", Tag.TAG_STRING)
				&& compound.contains("Payload", Tag.TAG_COMPOUND)
				? compound.getString("Type") : "map";
		}
		if (tag instanceof ListTag) return "list";
		// ByteTag is tested before NumericTag, so byte values, which are also numeric, are
		// reported as boolean.
		if (tag instanceof ByteTag) return "boolean";
		if (tag instanceof NumericTag) return "number";
		return "string";
	}

	private static void append(StringBuilder value, Tag tag, int limit, int depth) {
		// Output is cut mid-token and closing brackets are dropped once the limit is reached: with
		// limit 4, {a:12} renders as "{a:1".
		if (value.length() >= limit) return;
		if (depth >= 16) {
			add(value, "...", limit);
			return;
		}
		if (tag instanceof CompoundTag compound) {
			add(value, "{", limit);
			boolean first = true;
			for (String key : compound.getAllKeys()) {
				if (value.length() >= limit) break;
				if (!first) add(value, ",", limit);
				first = false;
				add(value, key, limit);
				add(value, ":", limit);
				append(value, compound.get(key), limit, depth + 1);
			}
			add(value, "}", limit);
		} else if (tag instanceof ListTag list) {
			add(value, "[", limit);
			for (int i = 0; i < list.size() && value.length() < limit; i++) {
				if (i > 0) add(value, ",", limit);
				append(value, list.get(i), limit, depth + 1);
			}
			add(value, "]", limit);
		} else if (tag instanceof ByteArrayTag array) {
			add(value, "byte[" + array.size() + "]", limit);
		} else if (tag instanceof IntArrayTag array) {
			add(value, "int[" + array.size() + "]", limit);
		} else if (tag instanceof LongArrayTag array) {
			add(value, "long[" + array.size() + "]", limit);
		} else if (tag != null) {
			add(value, tag.getAsString(), limit);
		}
	}

	private static void add(StringBuilder value, String text, int limit) {
		// count becomes zero or negative once the builder is full, so nothing is appended past the
		// limit.
		int count = Math.min(text.length(), limit - value.length());
		if (count > 0) value.append(text, 0, count);
	}
}
