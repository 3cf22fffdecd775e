package com.solraro.gadgetsandgizmos.lib.view;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

/**
 * Names a camera view source: the block at a position of a dimension, in the local frame of the
 * sub-level with subLevelId when it has one. Equal references name the same source, so they serve
 * as keys (per-source viewfinder settings, streams, interactions). The tag form is what payloads
 * and saved settings carry; callers may add keys of their own beside it.
 */
public record ViewReference(ResourceLocation dimension, @Nullable UUID subLevelId, BlockPos blockPos) {
    private static final String DIMENSION = "Dimension";
    private static final String SUB_LEVEL = "SubLevel";
    private static final String POS = "Pos";

    /** The reference naming this block entity, in its sub-level's frame when it stands on one. */
    public static ViewReference of(BlockEntity blockEntity) {
        return new ViewReference(blockEntity.getLevel().dimension().location(), WorldSpaces.containingId(blockEntity),
                blockEntity.getBlockPos().immutable());
    }

    public boolean isInDimension(@Nullable Level level) {
        return level != null && level.dimension().location().equals(dimension);
    }

    /**
     * The view source this names in the level: the block entity at blockPos when the level is of
     * this dimension, the block entity is a ViewSource and it still stands in the named sub-level
     * (or in the world when none is named); otherwise null.
     */
    public @Nullable ViewSource resolve(@Nullable Level level) {
        if (!isInDimension(level) || !level.isLoaded(blockPos)) return null;
        BlockEntity blockEntity = level.getBlockEntity(blockPos);
        if (!(blockEntity instanceof ViewSource source) || blockEntity.isRemoved()) return null;
        return java.util.Objects.equals(subLevelId, WorldSpaces.containingId(blockEntity)) ? source : null;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(DIMENSION, dimension.toString());
        if (subLevelId != null) tag.putUUID(SUB_LEVEL, subLevelId);
        tag.putLong(POS, blockPos.asLong());
        return tag;
    }

    /** The reference a tag holds, or null when the tag lacks the dimension or position or names an invalid dimension. */
    public static @Nullable ViewReference fromTag(@Nullable CompoundTag tag) {
        if (tag == null || !tag.contains(DIMENSION, Tag.TAG_STRING) || !tag.contains(POS, Tag.TAG_LONG)) return null;
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
        if (dimension == null) return null;
        UUID subLevel = tag.hasUUID(SUB_LEVEL) ? tag.getUUID(SUB_LEVEL) : null;
        return new ViewReference(dimension, subLevel, BlockPos.of(tag.getLong(POS)));
    }
}
