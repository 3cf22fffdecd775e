/*
 * Packs a root function definition and everything it depends on, directly or indirectly, into a
 * Bundle and stores it as compressed NBT through ScriptFileStorage. capture walks the dependency
 * graph through a resolver the caller supplies. Bundle's constructor then checks that the result
 * is closed and bounded, and toTag and fromTag convert it to and from the Format 1 layout. save
 * and read both cap the compressed file at 1 MiB and decode it with an 8 MiB expansion budget, and
 * catalog lists the readable bundles in one directory.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

/** Versioned, size-bounded NBT graph fragments rooted at one exported function. */
public final class PortableFunctionLibrary {
	/**
	 * Data is copied both on construction and on every read, so neither the caller's tag nor a tag
	 * returned from data() can change a stored definition; Set.copyOf also rejects null dependency
	 * ids.
	 */
	public record Definition(String id, String name, CompoundTag data, Set<String> dependencies) {
		public Definition {
			if (id == null || id.isBlank() || name == null || name.isBlank())
				throw new IllegalArgumentException("A function needs an id and name");
			data = data.copy(); dependencies = Set.copyOf(dependencies);
		}
		@Override public CompoundTag data() { return data.copy(); }
	}
	public record Bundle(String root, List<Definition> definitions, CompoundTag context) {
		public Bundle {
			definitions = List.copyOf(definitions); context = context.copy();
			// A bundle holds between 1 and 256 definitions and must contain its root.
			if (definitions.isEmpty() || definitions.size() > 256 ||
					definitions.stream().noneMatch(definition -> definition.id().equals(root)))
				throw new IllegalArgumentException("Invalid function bundle");
			var ids = new HashSet<String>();
			// ids is filled with every id before the dependency check, so a definition may depend
			// on one listed after it.
			for (var definition : definitions) if (!ids.add(definition.id()))
				throw new IllegalArgumentException("Duplicate function id");
			// Every dependency must name a definition inside the bundle, so a bundle never refers
			// to anything outside itself.
			for (var definition : definitions) if (!ids.containsAll(definition.dependencies()))
				throw new IllegalArgumentException("Missing function dependency");
		}
		@Override public CompoundTag context() { return context.copy(); }
		/**
		 * This cannot fail for a constructed bundle, because the constructor already proved the
		 * root is present.
		 */
		public Definition entry() { return definitions.stream().filter(definition -> definition.id().equals(root)).findFirst().orElseThrow(); }
		public CompoundTag toTag() {
			var tag = new CompoundTag(); tag.putInt("Format", 1); tag.putString("Root", root); tag.put("Context", context.copy());
			var list = new ListTag();
			for (var definition : definitions) {
				var item = new CompoundTag(); item.putString("Id", definition.id()); item.putString("Name", definition.name());
				item.put("Data", definition.data()); var dependencies = new ListTag();
				// Dependencies are written sorted, so equal bundles produce the same tag whatever
				// the set's iteration order.
				definition.dependencies().stream().sorted().forEach(id -> dependencies.add(StringTag.valueOf(id)));
				item.put("Dependencies", dependencies); list.add(item);
			}
			tag.put("Definitions", list); return tag;
		}
		public static Bundle fromTag(CompoundTag tag) {
			// A tag without Format reads as 0 and is rejected like any other unknown version.
			if (tag.getInt("Format") != 1) throw new IllegalArgumentException("Unsupported function bundle");
			var definitions = new ArrayList<Definition>();
			// Element type 10 selects compound entries, and type 8 below selects strings; a stored
			// list of another element type is read as an empty list.
			for (var value : tag.getList("Definitions", 10)) {
				var item = (CompoundTag)value; var dependencies = new LinkedHashSet<String>();
				item.getList("Dependencies", 8).forEach(id -> dependencies.add(id.getAsString()));
				// A missing Id or Name reads as an empty string, which Definition rejects with
				// IllegalArgumentException.
				definitions.add(new Definition(item.getString("Id"), item.getString("Name"), item.getCompound("Data"), dependencies));
			}
			return new Bundle(tag.getString("Root"), definitions, tag.getCompound("Context"));
		}
	}
	public record Stored(String path, Bundle bundle) {}

	private static final long MAX_EXPANDED_BYTES = 8L * 1024 * 1024;

	private PortableFunctionLibrary() {}

	/**
	 * Walks breadth-first from the root, resolving each id once and queuing its dependencies in
	 * sorted order, so the definition order is deterministic. For root A depending on {C, B}, and
	 * B depending on C, the queue goes [A], [B, C], [C, C], [C], giving A, B, C; the second C is
	 * skipped because it is already found.
	 */
	public static Bundle capture(String root, Function<String, Definition> resolve, CompoundTag context) {
		var found = new LinkedHashMap<String, Definition>(); var pending = new ArrayDeque<String>(); pending.add(root);
		while (!pending.isEmpty()) {
			var id = pending.removeFirst(); if (found.containsKey(id)) continue;
			// The limit is checked before adding, so at most 256 definitions are collected,
			// matching Bundle's limit.
			if (found.size() >= 256) throw new IllegalArgumentException("Too many function dependencies");
			// A resolver that returns null, or a definition under a different id, fails the whole
			// capture.
			var definition = resolve.apply(id); if (definition == null || !id.equals(definition.id()))
				throw new IllegalArgumentException("Missing function dependency: " + id);
			found.put(id, definition); definition.dependencies().stream().sorted().forEach(pending::addLast);
		}
		return new Bundle(root, List.copyOf(found.values()), context);
	}

	public static String save(ScriptFileStorage storage, String directory, Bundle bundle) throws IOException {
		directory = ScriptFiles.path(directory);
		var out = new ByteArrayOutputStream(); NbtIo.writeCompressed(bundle.toTag(), out);
		// The limit applies to the compressed bytes.
		var bytes = out.toByteArray(); if (bytes.length > 1048576)
			throw new IOException("Function bundle exceeds 1 MiB");
		// Decoding the bytes just written proves the file will pass read() before anything touches
		// storage.
		decode(bytes);
		if (!storage.exists(directory)) storage.mkdir(directory);
		// Each save uses a fresh random file name, so saving the same bundle twice writes two
		// files; the stored path is returned.
		var path = ScriptFiles.child(directory, UUID.randomUUID() + ".nbt"); storage.write(path, bytes); return path;
	}

	public static Bundle read(ScriptFileStorage storage, String path) throws IOException {
		// Oversized files are refused before any decompression.
		var bytes = storage.read(ScriptFiles.path(path)); if (bytes.length > 1048576)
			throw new IOException("Function bundle exceeds 1 MiB"); return decode(bytes);
	}

	private static Bundle decode(byte[] bytes) throws IOException {
		// NbtAccounter caps the decompressed size at MAX_EXPANDED_BYTES; any RuntimeException from
		// parsing, from the casts in fromTag or from Bundle validation is rethrown as IOException.
		try { return Bundle.fromTag(NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_EXPANDED_BYTES))); }
		catch (RuntimeException ex) { throw new IOException("Invalid or oversized function bundle", ex); }
	}

	public static List<Stored> catalog(ScriptFileStorage storage, String directory) throws IOException {
		if (!storage.exists(directory)) return List.of();
		var result = new ArrayList<Stored>();
		// Only non-directory .nbt entries are considered, in the order storage.list returns them.
		for (var entry : storage.list(directory)) if (!entry.directory() && entry.name().endsWith(".nbt")) {
			var path = ScriptFiles.child(directory, entry.name());
			// Unreadable or invalid files are skipped silently, so one bad file does not hide the
			// rest.
			try { result.add(new Stored(path, read(storage, path))); } catch (IOException | RuntimeException ignored) {}
			// Stops after 128 bundles that were read successfully; skipped files do not count
			// toward the limit.
			if (result.size() == 128) break;
		}
		return List.copyOf(result);
	}
}
