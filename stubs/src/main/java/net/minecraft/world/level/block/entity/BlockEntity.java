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
        saveAttachments(tag);
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) {
            tag.putString("id", id.toString());
        }
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** The block entity's own data and its saved attachments, without id and position. */
    public final net.minecraft.nbt.CompoundTag saveWithoutMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        saveAdditional(tag, registries);
        saveAttachments(tag);
        return tag;
    }

    private net.minecraft.core.component.DataComponentMap components = net.minecraft.core.component.DataComponentMap.EMPTY;

    public net.minecraft.core.component.DataComponentMap components() {
        return components;
    }

    /** The components an item made from this block entity carries: its own ones and the implicit ones it adds. */
    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.core.component.DataComponentMap.Builder builder = net.minecraft.core.component.DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder builder) {
    }

    /** Called once the block entity is in its level (and after its data was loaded). */
    public void onLoad() {
    }

    private final java.util.Map<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> attachments = new java.util.LinkedHashMap<>();

    public boolean hasData(net.neoforged.neoforge.attachment.AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(java.util.function.Supplier<? extends net.neoforged.neoforge.attachment.AttachmentType<?>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValue());
    }

    public <T> T getData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(net.neoforged.neoforge.attachment.AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> T setData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    /** Saved attachments go under "neoforge:attachments", by their registry id (booleans, numbers and text). */
    private void saveAttachments(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        attachments.forEach((type, value) -> {
            net.minecraft.resources.ResourceLocation id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id == null || type.serializer() == null) {
                return;
            }
            if (value instanceof Boolean b) {
                saved.putBoolean(id.toString(), b);
            } else if (value instanceof Integer i) {
                saved.putInt(id.toString(), i);
            } else if (value instanceof String text) {
                saved.putString(id.toString(), text);
            }
        });
        if (!saved.isEmpty()) {
            tag.put("neoforge:attachments", saved);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadAttachments(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            net.neoforged.neoforge.attachment.AttachmentType<Object> type = (net.neoforged.neoforge.attachment.AttachmentType<Object>)
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.parse(key));
            if (type == null) {
                continue;
            }
            Object def = type.defaultValue();
            Object value = def instanceof Boolean ? (Object) saved.getBoolean(key)
                    : def instanceof Integer ? (Object) saved.getInt(key) : saved.getString(key);
            attachments.put(type, value);
        }
    }

    /** Loads a save made by saveWithFullMetadata (or any tag with the block entity's own keys). */
    public final void loadWithComponents(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        loadAttachments(tag);
    }

    /** Asks for the model data to be fetched again (NeoForge); the stand-in has no renderer. */
    public void requestModelDataUpdate() {
    }

    /** The data handed to the block's baked model (NeoForge); none by default. */
    public net.neoforged.neoforge.client.model.data.ModelData getModelData() {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    /** The packet that sends this block entity's data to watching clients, or null when it sends none. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return null;
    }


    /** The data sent to clients when the chunk is sent; none by default. */
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.nbt.CompoundTag();
    }

    /** Reads the update tag on the client (NeoForge): the same as a load by default. */
    public void handleUpdateTag(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /** Called when the chunk holding the block entity is unloaded (NeoForge). */
    public void onChunkUnloaded() {
    }

    /** Writes the type's registry id as "id". */
    public static void addEntityType(net.minecraft.nbt.CompoundTag tag, BlockEntityType<?> type) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null) throw new RuntimeException(type + " is missing a mapping! This is a bug!");
        tag.putString("id", id.toString());
    }

    /** Makes the block entity a save names by its "id" and loads it; null when the id is unknown or the state does not fit. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null || !type.isValid(state)) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity != null) entity.loadWithComponents(tag, registries);
        return entity;
    }
}
