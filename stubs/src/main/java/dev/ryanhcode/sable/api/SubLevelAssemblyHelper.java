// Stand-in for Sable: moves blocks between the world and plots, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.nbt.CompoundTag;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Where blocks go: each keeps its offset from {@code from}, measured from {@code to}, turned. */
    public record AssemblyTransform(BlockPos from, BlockPos to, int yOffset, Rotation rotation, ServerLevel level) {
        public ServerLevel getLevel() {
            return level;
        }

        public Rotation getRotation() {
            return rotation;
        }

        public BlockPos apply(BlockPos pos) {
            return pos.subtract(from).rotate(rotation).offset(to).above(yOffset);
        }
    }

    /** Moves the blocks (with their block entity data) to where the transform puts them. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, List<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            BlockEntity be = level.getBlockEntity(pos);
            CompoundTag data = be == null ? null : be.saveWithoutMetadata(level.registryAccess());
            BlockPos target = transform.apply(pos);
            level.removeBlock(pos, true);
            level.setBlock(target, state.rotate(transform.rotation()), Block.UPDATE_ALL);
            BlockEntity moved = level.getBlockEntity(target);
            if (moved != null && data != null) {
                data.putInt("x", target.getX());
                data.putInt("y", target.getY());
                data.putInt("z", target.getZ());
                moved.loadWithComponents(data, level.registryAccess());
            }
        }
    }
}
