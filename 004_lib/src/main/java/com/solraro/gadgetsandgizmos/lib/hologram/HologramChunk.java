/*
 * Holds an immutable snapshot of one chunk surface for the network: three color ints, surface
 * blocks with face masks, and per-position kinetic speeds. Construction copies inputs and enforces
 * size limits. encode writes fields in a fixed order and decode reads them back in that order,
 * validating every count, state id and position before building the record.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record HologramChunk(ChunkPos pos, int grassColor, int foliageColor, int waterColor, List<HologramChunk.SurfaceBlock> blocks, Map<BlockPos, Float> kineticSpeeds) {
	/**
	 * 65536 entries, a full 16 x 16 x 256 column; also the decode limit.
	 */
	public static final int MAX_BLOCKS = 16 * 16 * 256;

	/**
	 * x and z must be 0 to 15 while y is unchecked; faces is a six-bit mask with at least one bit
	 * set.
	 */
	public record SurfaceBlock(BlockPos pos, BlockState state, int faces) {
		public SurfaceBlock {
			// Copied so a mutable position passed in cannot change afterwards.
			pos = pos.immutable();
			if (pos.getX() < 0 || pos.getX() > 15 || pos.getZ() < 0 || pos.getZ() > 15 || faces < 1 || faces > 63) {
				throw new IllegalArgumentException("Invalid surface block");
			}
		}
	}

	public HologramChunk(ChunkPos pos, int grassColor, int foliageColor, int waterColor, List<SurfaceBlock> blocks) {
		this(pos, grassColor, foliageColor, waterColor, blocks, Map.of());
	}

	public HologramChunk {
		// Copies are made first so the limits check the stored, immutable values.
		kineticSpeeds = Map.copyOf(kineticSpeeds);
		if (kineticSpeeds.size() > 4096) {
			throw new IllegalArgumentException("Too many kinetic snapshots");
		}

		blocks = List.copyOf(blocks);
		if (blocks.size() > MAX_BLOCKS) {
			throw new IllegalArgumentException("Surface snapshot is too large");
		}
	}

	public boolean hasSameSurface(HologramChunk other) {
		// Ignores kineticSpeeds, so snapshots differing only in speeds count as the same surface.
		return other != null && (this == other || pos.equals(other.pos) && grassColor == other.grassColor
				&& foliageColor == other.foliageColor && waterColor == other.waterColor
				&& blocks.equals(other.blocks));
	}

	public void encode(RegistryFriendlyByteBuf buf) {
		buf.writeChunkPos(pos);
		buf.writeInt(grassColor);
		buf.writeInt(foliageColor);
		buf.writeInt(waterColor);
		buf.writeVarInt(blocks.size());

		for (SurfaceBlock block : blocks) {
			// x and z fit four bits each: x 3 and z 10 pack to 58, which decode splits back with
			// >> 4 and & 15.
			buf.writeByte(block.pos().getX() << 4 | block.pos().getZ());
			buf.writeVarInt(block.pos().getY());
			// States travel as numeric registry ids, so both sides need matching registries.
			buf.writeVarInt(Block.getId(block.state()));
			buf.writeByte(block.faces());
		}

		buf.writeVarInt(kineticSpeeds.size());
		kineticSpeeds.forEach((pos, speed) -> {
			buf.writeBlockPos(pos);
			buf.writeFloat(speed);
		});
	}

	public static HologramChunk decode(RegistryFriendlyByteBuf buf) {
		ChunkPos pos = buf.readChunkPos();
		int grass = buf.readInt();
		int foliage = buf.readInt();
		int water = buf.readInt();
		int count = buf.readVarInt();
		// Checked before the list is sized from it, so a bad count fails instead of allocating.
		if (count < 0 || count > MAX_BLOCKS) {
			throw new IllegalArgumentException("Invalid surface block count");
		}

		List<SurfaceBlock> blocks = new ArrayList<>(count);

		for (int index = 0; index < count; index++) {
			// Read unsigned so packed values above 127 keep their x bits.
			int local = buf.readUnsignedByte();
			int y = buf.readVarInt();
			int id = buf.readVarInt();
			BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);

			if (state == null) {
				throw new IllegalArgumentException("Unknown surface block state");
			}

			// SurfaceBlock's constructor rejects a faces byte outside 1 to 63.
			blocks.add(new SurfaceBlock(new BlockPos(local >> 4, y, local & 15), state, buf.readUnsignedByte()));
		}

		int kineticCount = buf.readVarInt();
		if (kineticCount < 0 || kineticCount > 4096) {
			throw new IllegalArgumentException("Invalid kinetic snapshot count");
		}

		Map<BlockPos, Float> speeds = new LinkedHashMap<>();

		for (int index = 0; index < kineticCount; index++) {
			BlockPos key = buf.readBlockPos();
			float value = buf.readFloat();
			// Keys need chunk-local x and z and finite speeds; y is not checked.
			if (key.getX() < 0 || key.getX() > 15 || key.getZ() < 0 || key.getZ() > 15 || !Float.isFinite(value)) {
				throw new IllegalArgumentException("Invalid kinetic snapshot");
			}

			speeds.put(key, value);
		}

		return new HologramChunk(pos, grass, foliage, water, blocks, speeds);
	}
}
