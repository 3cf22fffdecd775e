// Stand-in for Minecraft: a saved structure of blocks and entities, written from this project's calls; not the real API.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Copies a box of a level's blocks, and optionally its entities, into lists with positions
 * relative to the corner. placeInWorld sets the blocks back one by one, and save writes them as
 * palette-indexed NBT.
 */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    private final java.util.List<StructureBlockInfo> blockInfoList = new java.util.ArrayList<>();
    private final java.util.List<StructureEntityInfo> entityInfoList = new java.util.ArrayList<>();
    private BlockPos size = BlockPos.ZERO;

    /** Copies the blocks of the box (and, with entities, the entities in it), positions relative to the corner. */
    public void fillFromWorld(net.minecraft.world.level.Level level, BlockPos corner, net.minecraft.core.Vec3i size,
                              boolean withEntities, net.minecraft.world.level.block.Block toIgnore) {
        blockInfoList.clear();
        entityInfoList.clear();
        this.size = new BlockPos(size);
        for (BlockPos pos : BlockPos.betweenClosed(corner, corner.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
            BlockState state = level.getBlockState(pos);
            if (toIgnore != null && state.is(toIgnore)) {
                continue;
            }
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
            blockInfoList.add(new StructureBlockInfo(pos.subtract(corner), state,
                    be == null ? null : be.saveWithFullMetadata(level.registryAccess())));
        }
        if (withEntities) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(Vec3.atLowerCornerOf(corner),
                    Vec3.atLowerCornerOf(corner.offset(size)));
            for (net.minecraft.world.entity.Entity entity : level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, box)) {
                Vec3 at = entity.position().subtract(Vec3.atLowerCornerOf(corner));
                // Entity NBT stays empty here, where Minecraft saves each entity's data; players
                // are not filtered out either, unlike Minecraft.
                entityInfoList.add(new StructureEntityInfo(at, BlockPos.containing(at), new CompoundTag()));
            }
        }
    }

    /** Places the blocks at pos (offset is the pivot of the settings' transform, which is plain here). */
    public boolean placeInWorld(net.minecraft.world.level.ServerLevelAccessor level, BlockPos offset, BlockPos pos,
            StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        if (blockInfoList.isEmpty()) return false;
        // Only block states are set. Offset, settings and random are ignored, and block entity NBT
        // and entities are not placed, unlike Minecraft.
        for (StructureBlockInfo info : blockInfoList) level.setBlock(info.pos().offset(pos), info.state(), flags);
        return true;
    }

    /** The structure as saved: size, block list (with a palette index) and entities. */
    public CompoundTag save(CompoundTag tag) {
        net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
        java.util.List<BlockState> states = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag blocks = new net.minecraft.nbt.ListTag();
        for (StructureBlockInfo info : blockInfoList) {
            int index = states.indexOf(info.state());
            if (index < 0) {
                index = states.size();
                states.add(info.state());
                palette.add(net.minecraft.nbt.NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", net.minecraft.nbt.NbtUtils.writeBlockPos(info.pos()));
            block.putInt("state", index);
            if (info.nbt() != null) {
                block.put("nbt", info.nbt());
            }
            blocks.add(block);
        }
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        for (StructureEntityInfo info : entityInfoList) {
            // Minecraft also writes each entity's exact position as pos; only blockPos and nbt are
            // written here.
            CompoundTag entity = new CompoundTag();
            entity.put("blockPos", net.minecraft.nbt.NbtUtils.writeBlockPos(info.blockPos));
            entity.put("nbt", info.nbt);
            entities.add(entity);
        }
        tag.put("blocks", blocks);
        tag.put("entities", entities);
        tag.put("palette", palette);
        tag.put("size", net.minecraft.nbt.NbtUtils.writeBlockPos(size));
        return tag;
    }
}
