/*
 * Holds an immutable schematic made of one or more posed bodies of blocks plus entity tags, with
 * the first body mirrored into the size and blocks fields. fromTag reads the local NBT layout, a
 * root grid plus an optional sub_levels list. Tags detected as another format go to a registered
 * sub-level importer, which TutorialSchematicImports installs on demand. Every path enforces the
 * limits of 64 bodies and 65536 blocks in total.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/// An immutable NBT schematic used by tutorials.
public record TutorialSchematic(
		ResourceLocation id,
		Vec3i size,
		List<Block> blocks,
		List<CompoundTag> entities,
		List<Body> bodies
) {
	/**
	 * The importer also passes these limits to its decoder, so both formats share them.
	 */
	public static final int MAX_BLOCKS = 1 << 16, MAX_BODIES = 64;

	/// One block from an imported local grid or foreign sub-level body,
	/// with an optional block-entity payload.
	public record Block(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
		@Nullable public CompoundTag nbt() { return nbt; }
	}

	/// One independently posed part of a schematic.
	public record Body(UUID id, Vec3 corner, Quaternionf orientation, Vec3i size,
					   List<Block> blocks) {
		/**
		 * Quaternionf is mutable, so the orientation is copied both when a Body is built and when
		 * it is read.
		 */
		public Body {
			orientation = new Quaternionf(orientation);
			blocks = List.copyOf(blocks);
		}

		@Override public Quaternionf orientation() { return new Quaternionf(orientation); }
	}

	/**
	 * List.copyOf makes the lists unmodifiable and rejects null elements.
	 */
	public TutorialSchematic {
		blocks = List.copyOf(blocks);
		entities = List.copyOf(entities);
		bodies = List.copyOf(bodies);
	}

	public TutorialSchematic(ResourceLocation id, Vec3i size, List<Block> blocks, List<CompoundTag> entities) {
		// Without blocks there are no bodies. Otherwise one root body sits at the origin with
		// identity orientation.
		this(id, size, blocks, entities, blocks.isEmpty() ? List.of() : List.of(
				new Body(bodyId(id, "root"), Vec3.ZERO, new Quaternionf(), size, blocks)));
	}

	/**
	 * Volatile so that an importer registered on one thread is seen by fromTag on another.
	 */
	private static volatile BiFunction<ResourceLocation, CompoundTag, TutorialSchematic> subLevelImporter;

	/// Installs the converter used for sub-level schematics.
	public static void registerSubLevelImporter(
			BiFunction<ResourceLocation, CompoundTag, TutorialSchematic> importer) {
		subLevelImporter = Objects.requireNonNull(importer, "importer");
	}

	/// Loads the current local format or a sub-level schematic.
	public static TutorialSchematic fromTag(ResourceLocation id, CompoundTag tag) {
		if (foreign(tag)) {
			BiFunction<ResourceLocation, CompoundTag, TutorialSchematic> importer = subLevelImporter;
			if (importer == null) {
				// Register the importer on demand if it has not been registered yet.
				OptionalModules.invoke(
						"com.solraro.gadgetsandgizmos.lib.tutorial.TutorialSchematicImports", "register");
			}
			// Read again after the on-demand registration. If there is still no importer, or the
			// importer returns null, the tag is rejected.
			importer = subLevelImporter;
			TutorialSchematic converted = importer == null ? null : importer.apply(id, tag);
			if (converted == null) throw new IllegalArgumentException(
					"Schematic " + id + " uses a sub-level format that needs Sable");
			return converted;
		}
		var parsedBodies = new ArrayList<Body>();
		// The running count starts at zero and grows by each body's kept blocks, so the block
		// limit covers the whole schematic. For example, 60000 root blocks plus a body with 6000
		// entries fails.
		List<Block> root = readBlocks(id, tag, 0);
		BlockPos rootSize = readPos(tag.getList("size", 3));
		if (!root.isEmpty()) parsedBodies.add(new Body(bodyId(id, "root"), Vec3.ZERO,
				new Quaternionf(), rootSize, root));
		int count = root.size();
		ListTag physicsBodies = tag.getList("sub_levels", 10);
		if (parsedBodies.size() + physicsBodies.size() > MAX_BODIES) throw new IllegalArgumentException("Schematic " + id + " exceeds 64 bodies");
		for (int index = 0; index < physicsBodies.size(); index++) {
			CompoundTag body = physicsBodies.getCompound(index);
			List<Block> blocks = readBlocks(id, body, count);
			count += blocks.size();
			// An empty body is skipped, but its list index is still used for fallback ids.
			if (blocks.isEmpty()) continue;
			CompoundTag pos = body.getCompound("position"), turn = body.getCompound("orientation");
			// Without a w component the orientation is identity. With one, the quaternion is
			// normalized.
			Quaternionf rotation = turn.contains("w")
					? new Quaternionf(turn.getDouble("x"), turn.getDouble("y"), turn.getDouble("z"),
					turn.getDouble("w")).normalize() : new Quaternionf();
			// A body without a uuid gets a stable id from its index in sub_levels, such as "2".
			parsedBodies.add(new Body(body.hasUUID("uuid") ? body.getUUID("uuid") : bodyId(id, String.valueOf(index)),
					new Vec3(pos.getDouble("x"), pos.getDouble("y"), pos.getDouble("z")), rotation,
					readPos(body.getList("size", 3)), blocks));
		}
		var clonedEntities = new ArrayList<CompoundTag>();
		tag.getList("entities", 10).forEach(entry -> clonedEntities.add(((CompoundTag) entry).copy()));
		Body main = parsedBodies.isEmpty() ? null : parsedBodies.getFirst();
		// The first body is mirrored into the size and blocks fields.
		return new TutorialSchematic(id, (root.isEmpty() && main != null) ? main.size() : rootSize,
				main == null ? List.of() : main.blocks(), clonedEntities, parsedBodies);
	}

	/// Index zero is the main body and is mirrored into the size and blocks
	/// fields, as in `fromTag`.
	public static TutorialSchematic ofBodies(ResourceLocation id, List<Body> bodies) {
		// At least one body is required. Index zero becomes the main body, and the schematic has
		// no entities.
		if (bodies.isEmpty()) throw new IllegalArgumentException("Schematic " + id + " contains no blocks");
		Body main = bodies.getFirst();
		return new TutorialSchematic(id, main.size(), main.blocks(), List.of(), bodies);
	}

	public List<Block> solidBlocks() {
		// This reads only the main body's blocks, while blockCount sums every body.
		return blocks.stream().filter(block -> !block.state().isAir()).toList();
	}

	public List<Block> blockEntities() {
		return blocks.stream().filter(block -> block.nbt() != null).toList();
	}

	public int blockCount() { return bodies.stream().mapToInt(body -> body.blocks().size()).sum(); }
	public String describe() {
		// Several bodies are described by count. A single body, or none, is described by the size
		// field as XxYxZ.
		return bodies.size() > 1 ? bodies.size() + " bodies, " + blockCount() + " blocks"
				: size.getX() + "x" + size.getY() + "x" + size.getZ();
	}

	/// A stable id derived from the schematic id and body name.
	static UUID bodyId(ResourceLocation schematic, String body) {
		// A name-based UUID, so the same schematic id and body name always give the same value.
		return UUID.nameUUIDFromBytes(("guided_tutorial_schematic:" + schematic + ':' + body)
				.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean foreign(CompoundTag tag) {
		// A tag counts as sub-level format if it has a string "format", a "sublevels" list, or a
		// first sub_levels entry with a block_palette.
		if (tag.contains("format", 8) || tag.contains("sublevels", 9)) return true;
		ListTag physics = tag.getList("sub_levels", 10);
		return !physics.isEmpty() && physics.getCompound(0).contains("block_palette");
	}

	private static List<Block> readBlocks(ResourceLocation id, CompoundTag tag, int counted) {
		// A "palettes" list of lists uses its first palette. Otherwise the compound list "palette"
		// is used.
		ListTag paletteSet = tag.contains("palettes", 9) ? tag.getList("palettes", 9).getList(0) : tag.getList("palette", 10);
		var states = new ArrayList<BlockState>();
		for (int index = 0; index < paletteSet.size(); index++) states.add(NbtUtils.readBlockState(
				BuiltInRegistries.BLOCK.asLookup(), paletteSet.getCompound(index)));
		ListTag rawBlocks = tag.getList("blocks", 10);
		// The limit is checked against raw entries, including any that are dropped below.
		if (counted + rawBlocks.size() > MAX_BLOCKS) throw new IllegalArgumentException("Schematic " + id + " exceeds 65536 blocks");
		var result = new ArrayList<Block>();
		for (int index = 0; index < rawBlocks.size(); index++) {
			CompoundTag raw = rawBlocks.getCompound(index);
			int state = raw.getInt("state");
			// Entries whose state index is outside the palette are dropped. Block-entity NBT is
			// copied so the source tag is not shared.
			if (state >= 0 && state < states.size()) result.add(new Block(readPos(raw.getList("pos", 3)), states.get(state),
					raw.contains("nbt", 10) ? raw.getCompound("nbt").copy() : null));
		}
		return result;
	}

	private static BlockPos readPos(ListTag pos) {
		// A position list with fewer than three values becomes the origin.
		return pos.size() < 3 ? BlockPos.ZERO : new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2));
	}
}
