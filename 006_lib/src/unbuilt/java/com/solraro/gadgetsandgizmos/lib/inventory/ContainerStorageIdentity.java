package com.solraro.gadgetsandgizmos.lib.inventory;

import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Canonical storage identity of multiblock-backed containers: one physical
 * storage resolves to one position, and both halves of a double chest resolve
 * to the same half.
 */
public final class ContainerStorageIdentity {
	private ContainerStorageIdentity() {
	}

	/**
	 * Returns the canonical position of the container at {@code pos}: the
	 * multiblock controller when the BE is a multiblock segment, else the chest's
	 * half with the lower block position, else {@code pos} itself. Never touches
	 * unloaded neighbours.
	 */
	public static BlockPos position(Level level, BlockPos pos) {
		// With no level or an unloaded position, pos is returned as given and no block is read.
		if (level == null || !level.isLoaded(pos)) {
			return pos;
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof IMultiBlockEntityContainer multiBlock
				&& multiBlock.getController() != null) {
			// Returns an immutable copy so callers can keep it as a map key.
			return multiBlock.getController().immutable();
		}

		BlockState state = level.getBlockState(pos);
		// TYPE is read only after the ChestBlock check, because other blocks lack that property.
		if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
			BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
			// If the partner half is unloaded or a different block, pos is returned, so the two
			// halves agree only while both are loaded.
			if (level.isLoaded(other) && level.getBlockState(other).getBlock() == state.getBlock()) {
				// BlockPos compares by y, then z, then x; either half picks the same one.
				return pos.compareTo(other) < 0 ? pos : other;
			}
		}
		return pos;
	}
}
