// Stand-in for Create: a structure of blocks taken out of the world to move, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/** Plain: the blocks by local position (relative to the anchor), the glue spans and the storage. */
public class Contraption {
    public BlockPos anchor;
    public boolean disassembled;
    protected Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected List<AABB> superglue = new ArrayList<>();
    protected MountedStorageManager storage = new MountedStorageManager();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public MountedStorageManager getStorage() {
        return storage;
    }

    /** Places every block at the transform's position of its local position. */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        // Create's own placement works in two passes, with brittle blocks after the rest, and
        // drops a block as items when the target spot can't be replaced; this stub places the
        // blocks in one pass, in map order, over whatever stands there.
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            BlockPos target = transform.apply(info.pos());
            world.setBlock(target, transform.apply(info.state()), Block.UPDATE_ALL);
            BlockEntity be = world.getBlockEntity(target);
            if (be != null && info.nbt() != null) {
                CompoundTag tag = info.nbt().copy();
                tag.putInt("x", target.getX());
                tag.putInt("y", target.getY());
                tag.putInt("z", target.getZ());
                be.loadWithComponents(tag, world.registryAccess());
            }
            if (be != null) {
                storage.unmount(world, info, target, be);
            }
        }
        disassembled = true;
    }

    /** Takes the blocks out of the world. */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        for (BlockPos local : blocks.keySet()) {
            world.removeBlock(anchor.offset(local).offset(offset), true);
        }
    }

    /**
     * Unlike Create's own contraption, this stub writes nothing but the block list and the anchor,
     * so seats, superglue, interactors and mounted storage are not saved and come back empty after
     * readNBT.
     */
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", info.pos().asLong());
            entry.put("State", net.minecraft.nbt.NbtUtils.writeBlockState(info.state()));
            if (info.nbt() != null) {
                entry.put("Data", info.nbt().copy());
            }
            list.add(entry);
        }
        CompoundTag blocksTag = new CompoundTag();
        blocksTag.put("BlockList", list);
        tag.put("Blocks", blocksTag);
        if (anchor != null) {
            tag.put("Anchor", net.minecraft.nbt.NbtUtils.writeBlockPos(anchor));
        }
        return tag;
    }

    public void readNBT(Level world, CompoundTag tag, boolean spawnData) {
        blocks.clear();
        ListTag list = tag.getCompound("Blocks").getList("BlockList", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("Pos"));
            CompoundTag data = entry.contains("Data") ? entry.getCompound("Data") : null;
            blocks.put(pos, new StructureTemplate.StructureBlockInfo(pos,
                    readState(entry.getCompound("State")), data));
        }
        anchor = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Anchor").orElse(BlockPos.ZERO);
    }

    /** A state written by NbtUtils.writeBlockState: the registered block with the named property values. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static net.minecraft.world.level.block.state.BlockState readState(CompoundTag tag) {
        Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                net.minecraft.resources.ResourceLocation.parse(tag.getString("Name")));
        if (block == null) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        net.minecraft.world.level.block.state.BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (net.minecraft.world.level.block.state.properties.Property property : state.getProperties()) {
            String value = properties.getString(property.getName());
            for (Object possible : property.getPossibleValues()) {
                if (property.getName((Comparable) possible).equals(value) || String.valueOf(possible).equals(value)) {
                    state = state.setValue(property, (Comparable) possible);
                }
            }
        }
        return state;
    }

    public static Contraption fromNBT(Level world, CompoundTag nbt, boolean spawnData) {
        // Create picks the contraption's class from a type stored in the tag; this stub always
        // builds a CarriageContraption, whatever the tag holds.
        Contraption contraption = new com.simibubi.create.content.trains.entity.CarriageContraption();
        contraption.readNBT(world, nbt, spawnData);
        return contraption;
    }

    /** The entity carrying this contraption. */
    public AbstractContraptionEntity entity;
    protected Map<BlockPos, com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour> interactors = new HashMap<>();
    protected java.util.List<BlockPos> seats = new ArrayList<>();

    public Map<BlockPos, com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour> getInteractors() {
        return interactors;
    }

    public java.util.List<BlockPos> getSeats() {
        return seats;
    }
}
