// Stand-in for Minecraft: the data object that sits with a block, written from this project's calls; not the real API.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    /** Marks the block entity's data as changed; there is no chunk to save in this stand-in. */
    public void setChanged() {
    }

    private net.minecraft.nbt.CompoundTag persistentData;

    /** Data any mod may keep on the block entity (NeoForge); saved with it. */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new net.minecraft.nbt.CompoundTag();
        }
        return persistentData;
    }

    /** Reads the block entity's own saved data (subclasses add theirs). */
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    }

    /** Writes the block entity's own data (subclasses add theirs). */
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    }

    /** The full save: its own data, plus "id" (the type's registry id, if registered) and "x", "y", "z". */
    public final net.minecraft.nbt.CompoundTag saveWithFullMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        saveAdditional(tag, registries);
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) {
            tag.putString("id", id.toString());
        }
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Loads a save made by saveWithFullMetadata (or any tag with the block entity's own keys). */
    public final void loadWithComponents(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** Asks for the model data to be fetched again (NeoForge); the stand-in has no renderer. */
    public void requestModelDataUpdate() {
    }

    /** The data handed to the block's baked model (NeoForge); none by default. */
    public net.neoforged.neoforge.client.model.data.ModelData getModelData() {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }
}
