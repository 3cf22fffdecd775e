/*
 * Computes and applies NBT patches between two versions of a graph document, and reports which
 * records a patch deletes. difference walks both compounds together, recursing into nested
 * compounds and into Id-keyed record lists, and emits Values, Children, Records and Removed
 * sections. apply replays those sections in a fixed order on a target. Depth is capped at
 * MAX_DEPTH, and apply shares one operation counter across its whole recursion, capped at
 * MAX_RECORDS. Paths built by field identify records for allowCreation and deletedRecords.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Structural diffs for graph documents.
 *
 * <p>A patch is itself NBT: value replacements, recursive children, indexed record edits, order, and
 * removed fields are represented separately; local fields are left out. Lists of compounds with unique,
 * non-blank Id values are diffed by Id when both sides qualify; otherwise the list is replaced.
 */
public final class GraphDocumentPatch {
	/**
	 * MAX_RECORDS caps both how long a list may be and still count as indexed, and how many
	 * operations a single apply may run.
	 */
	private static final int MAX_DEPTH = 64, MAX_RECORDS = 16_384;
	private GraphDocumentPatch() {}

	/** Computes the patch turning before into after, skipping the given local fields. */
	public static CompoundTag between(CompoundTag before, CompoundTag after, Set<String> localFields) {
		// The same set serves as the fields to skip at this level and as the fields to skip inside
		// every record.
		return difference(before, after, localFields, localFields, 0);
	}

	/** Computes the patch turning before into after. */
	public static CompoundTag between(CompoundTag before, CompoundTag after) {
		return between(before, after, Set.of());
	}

	/** Applies the patch, allowing every record to be created. */
	public static void apply(CompoundTag target, CompoundTag patch) {
		apply(target, patch, path -> true);
	}

	/** @param allowCreation decides by record path whether an added record may be created */
	public static void apply(CompoundTag target, CompoundTag patch, Predicate<String> allowCreation) {
		apply(target, patch, "", allowCreation, new int[] {0}, 0);
	}

	/** Paths of the records the patch removes, including nested ones. */
	public static Set<String> deletedRecords(CompoundTag patch) {
		var deleted = new HashSet<String>(); deleted(patch, "", deleted, 0); return Set.copyOf(deleted);
	}

	/** Applies the patch to every history value, replacing the history contents in order. */
	public static <T> void rebase(Collection<T> history, CompoundTag patch,
			Function<T, CompoundTag> encode, Function<CompoundTag, T> decode) {
		if (history.isEmpty() || patch.isEmpty()) return;
		// Results go into a separate list, and history is replaced only after every entry has been
		// patched, so an exception from apply leaves history unchanged.
		var rebased = new ArrayList<T>(history.size());
		for (var value : history) {
			// Copying keeps apply from changing the tag returned by encode.
			var document = encode.apply(value).copy();
			apply(document, patch);
			rebased.add(decode.apply(document));
		}
		history.clear(); history.addAll(rebased);
	}

	private static CompoundTag difference(CompoundTag before, CompoundTag after, Set<String> localFields,
			Set<String> recordLocalFields, int depth) {
		if (depth > MAX_DEPTH) throw new IllegalArgumentException("Graph patch nesting exceeds its limit");
		var patch = new CompoundTag(); var values = new CompoundTag(); var children = new CompoundTag();
		var records = new CompoundTag(); var deletedFields = new ListTag();

		// A key present only in before is recorded as removed, unless it is local.
		for (var key : before.getAllKeys()) if (!localFields.contains(key) && !after.contains(key)) deletedFields.add(StringTag.valueOf(key));
		for (var key : after.getAllKeys()) {
			if (localFields.contains(key)) continue;
			var previous = before.get(key); var current = after.get(key);
			// Equal tags produce no entry at all.
			if (Objects.equals(previous, current)) continue;
			if (previous instanceof CompoundTag oldCompound && current instanceof CompoundTag newCompound) {
				// Nested compounds get no local fields of their own, but recordLocalFields is
				// passed on for records further down.
				var child = difference(oldCompound, newCompound, Set.of(), recordLocalFields, depth + 1);
				if (!child.isEmpty()) children.put(key, child); continue;
			}
			// This branch applies only when both lists are indexed; otherwise the whole new list
			// is stored as a value below.
			if (previous instanceof ListTag oldList && current instanceof ListTag newList && indexed(oldList) && indexed(newList)) {
				var old = index(oldList); var now = index(newList);
				var added = new ListTag(); var removed = new ListTag(); var changed = new CompoundTag();
				old.keySet().stream().filter(id -> !now.containsKey(id)).forEach(id -> removed.add(StringTag.valueOf(id)));
				now.forEach((id, record) -> {
					var previousRecord = old.get(id);
					if (previousRecord == null) added.add(record.copy());
					else {
						// Id is skipped because it keys the record, and the local record fields
						// are skipped as well.
						var ignored = new HashSet<>(recordLocalFields); ignored.add("Id");
						var delta = difference(previousRecord, record, ignored, recordLocalFields, depth + 1);
						if (!delta.isEmpty()) changed.put(id, delta);
					}
				});
				var list = new CompoundTag();
				if (!added.isEmpty()) list.put("Added", added); if (!removed.isEmpty()) list.put("Removed", removed);
				if (!changed.isEmpty()) list.put("Changed", changed);
				// Order is emitted when ids present on both sides changed their relative order or
				// a record was added before one of them; removals and trailing additions alone do
				// not need it. For before [a, b, c] and
				// after [b, a, d], c is removed and d added, and the shared order [a, b] differs
				// from [b, a], so Order becomes [b, a, d].
				var oldOrder = old.keySet().stream().filter(now::containsKey).toList();
				var newOrder = now.keySet().stream().filter(old::containsKey).toList();
				if (!oldOrder.equals(newOrder) || !now.keySet().stream().limit(newOrder.size()).toList().equals(newOrder)) {
					var order = new ListTag(); now.keySet().forEach(id -> order.add(StringTag.valueOf(id)));
					list.put("Order", order);
				}
				if (!list.isEmpty()) records.put(key, list); continue;
			}
			// Any other change, including a change of tag type, is stored as the full new value.
			values.put(key, current.copy());
		}
		if (!values.isEmpty()) patch.put("Values", values);
		if (!children.isEmpty()) patch.put("Children", children);
		if (!records.isEmpty()) patch.put("Records", records);
		if (!deletedFields.isEmpty()) patch.put("Removed", deletedFields);
		return patch;
	}

	private static boolean indexed(ListTag list) {
		// An empty list counts as indexed, so an empty list and a record list are diffed by Id.
		if (list.size() > MAX_RECORDS) return false;
		var ids = new HashSet<String>();
		for (var value : list) {
			// A non-compound entry, a blank or missing Id, or a repeated Id makes the whole list
			// plain.
			if (!(value instanceof CompoundTag record) || record.getString("Id").isBlank() ||
					!ids.add(record.getString("Id"))) return false;
		}
		return true;
	}

	/**
	 * Only indexed lists may be passed here, since the cast fails otherwise; the map keeps the
	 * list's order.
	 */
	private static LinkedHashMap<String, CompoundTag> index(ListTag list) {
		var records = new LinkedHashMap<String, CompoundTag>();
		for (Tag value : list) {
			var record = (CompoundTag)value; records.put(record.getString("Id"), record);
		}
		return records;
	}

	/** Appends a key to a slash path, escaping '~' and '/'. */
	private static String field(String path, String key) {
		// '~' is escaped first so the '~1' produced for '/' is not escaped again; the key "a/b~"
		// becomes "a~1b~0".
		return path + "/" + key.replace("~", "~0").replace("/", "~1");
	}

	/**
	 * operations is a one-element array so that nested calls share the same count.
	 */
	private static void apply(CompoundTag target, CompoundTag patch, String path,
			Predicate<String> allowCreation, int[] operations, int depth) {
		// Each call counts as one operation, in addition to each record list and each added record
		// counted below.
		if (depth > MAX_DEPTH || ++operations[0] > MAX_RECORDS) throw new IllegalArgumentException("Graph patch exceeds its limits");
		// Field removals run first, so a key removed here can be set again by Values.
		for (var key : patch.getList("Removed", 8)) target.remove(key.getAsString());
		var values = patch.getCompound("Values");
		for (var key : values.getAllKeys()) {
			// An indexed list may not be overwritten by another indexed list through Values; such
			// changes must arrive as Records.
			if (target.get(key) instanceof ListTag oldList && values.get(key) instanceof ListTag newList && indexed(oldList) && indexed(newList))
				throw new IllegalArgumentException("Indexed graph records require identity edits");
			target.put(key, values.get(key).copy());
		}
		var children = patch.getCompound("Children");
		// A child patch is skipped when the target has no compound under that key.
		for (var key : children.getAllKeys()) if (target.get(key) instanceof CompoundTag child)
			apply(child, children.getCompound(key), field(path, key), allowCreation, operations, depth + 1);
		var lists = patch.getCompound("Records");
		for (var key : lists.getAllKeys()) {
			if (++operations[0] > MAX_RECORDS) throw new IllegalArgumentException("Too many graph record edits");
			// Record edits are skipped when the target list is missing or is no longer indexed.
			if (!(target.get(key) instanceof ListTag source) || !indexed(source)) continue;
			var records = index(source); var list = lists.getCompound(key); var listPath = field(path, key);
			// Removals run before changes and additions, and a change to a removed or unknown id
			// is ignored.
			for (var id : list.getList("Removed", 8)) records.remove(id.getAsString());
			var changed = list.getCompound("Changed");
			for (var id : changed.getAllKeys()) {
				var record = records.get(id);
				if (record != null) apply(record, changed.getCompound(id), field(listPath, id), allowCreation, operations, depth + 1);
			}
			for (var value : list.getList("Added", 10)) {
				if (++operations[0] > MAX_RECORDS) throw new IllegalArgumentException("Too many graph record additions");
				var record = (CompoundTag)value; var id = record.getString("Id");
				if (id.isBlank() || id.length() > 256)
					throw new IllegalArgumentException("Invalid graph record identity");
				// An id that already exists is left untouched; a new one is created only if
				// allowCreation accepts its path, such as "/Nodes/n1" for id n1 in the top-level
				// list Nodes.
				if (!records.containsKey(id) && allowCreation.test(field(listPath, id))) records.put(id, record.copy());
			}
			if (records.size() > MAX_RECORDS) throw new IllegalArgumentException("Too many graph records");
			var ordered = new ListTag();
			// Records named in Order come first, in that order; the rest follow in map order,
			// which puts surviving unordered records before new additions.
			for (var order : list.getList("Order", 8)) { var record = records.remove(order.getAsString()); if (record != null) ordered.add(record); }
			records.values().forEach(ordered::add); target.put(key, ordered);
		}
	}

	private static void deleted(CompoundTag patch, String path, Set<String> result, int depth) {
		if (depth > MAX_DEPTH) throw new IllegalArgumentException("Graph patch nesting exceeds its limit");
		var children = patch.getCompound("Children");
		// Recurses through Children and through Changed records, so removals nested inside records
		// are found too.
		for (var key : children.getAllKeys()) deleted(children.getCompound(key), field(path, key), result, depth + 1);
		var records = patch.getCompound("Records");
		for (var key : records.getAllKeys()) {
			var list = records.getCompound(key); var listPath = field(path, key);
			// Each removed id is reported as the list path followed by the escaped id.
			for (var id : list.getList("Removed", 8)) result.add(field(listPath, id.getAsString()));
			var changed = list.getCompound("Changed");
			for (var id : changed.getAllKeys()) deleted(changed.getCompound(id), field(listPath, id), result, depth + 1);
		}
	}
}
