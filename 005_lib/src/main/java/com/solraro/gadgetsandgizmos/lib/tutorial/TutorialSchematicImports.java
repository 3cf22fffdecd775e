/*
 * Converts a sub-level schematic tag into a TutorialSchematic. It decodes the tag with
 * SubLevelSchematicFiles under TutorialSchematic's body and block limits, then maps each decoded
 * body and block onto TutorialSchematic types. `register` installs `convert` as the importer that
 * TutorialSchematic.fromTag calls for sub-level tags.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.solraro.gadgetsandgizmos.lib.physics.archive.SubLevelSchematic;
import com.solraro.gadgetsandgizmos.lib.physics.archive.SubLevelSchematicFiles;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class TutorialSchematicImports {
	private TutorialSchematicImports() {}

	public static void register() {
		TutorialSchematic.registerSubLevelImporter(TutorialSchematicImports::convert);
	}

	public static TutorialSchematic convert(ResourceLocation id, CompoundTag tag) {
		// Decode a copy so the caller's tag is left unchanged.
		SubLevelSchematic decoded = SubLevelSchematicFiles.decode(BuiltInRegistries.BLOCK.asLookup(),
				tag.copy(), TutorialSchematic.MAX_BODIES, TutorialSchematic.MAX_BLOCKS);
		// The orientation components are narrowed to float for Quaternionf, and empty block data
		// becomes null so that blockEntities skips those blocks.
		List<TutorialSchematic.Body> bodies = decoded.bodies().stream()
				.map(body -> new TutorialSchematic.Body(body.id(),
						new Vec3(body.corner().x, body.corner().y, body.corner().z),
						new Quaternionf((float) body.orientation().x,
								(float) body.orientation().y, (float) body.orientation().z,
								(float) body.orientation().w), body.size(),
						body.blocks().stream().map(block -> new TutorialSchematic.Block(block.pos(), block.state(),
								block.data().isEmpty() ? null : block.data())).toList()))
				.toList();
		// ofBodies rejects a decode that yields no bodies and makes the first body the main one.
		return TutorialSchematic.ofBodies(id, bodies);
	}
}
