package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A target a controller found: its stable node id, kind, group (the world or a sub-level), block
 * id and label, where it stands (the sub-level and position) and in which dimension (blank when
 * unknown).
 */
public record ControllerDiscoveryNode(String nodeId, ControllerDiscoveryKind kind, String groupId, String blockId,
                                      String label, @Nullable UUID subLevelId, @Nullable BlockPos blockPos, String dimension) {
    public ControllerDiscoveryNode {
        label = label == null ? "" : label;
        dimension = dimension == null ? "" : dimension;
        blockPos = blockPos == null ? null : blockPos.immutable();
    }

    /** A node whose dimension is not known yet. */
    public ControllerDiscoveryNode(String nodeId, ControllerDiscoveryKind kind, String groupId, String blockId,
                                   String label, @Nullable UUID subLevelId, @Nullable BlockPos blockPos) {
        this(nodeId, kind, groupId, blockId, label, subLevelId, blockPos, "");
    }

    public ControllerDiscoveryNode withDimension(String dimension) {
        return new ControllerDiscoveryNode(nodeId, kind, groupId, blockId, label, subLevelId, blockPos, dimension);
    }

    /** The same node pointing at another block (its id, label and position). */
    public ControllerDiscoveryNode withBlockTarget(String blockId, String label, @Nullable BlockPos blockPos) {
        return new ControllerDiscoveryNode(nodeId, kind, groupId, blockId, label, subLevelId, blockPos, dimension);
    }

    /**
     * Whether both nodes point at the same block: the same block id in the same place (sub-level
     * and position, and dimension where both know theirs).
     */
    public boolean hasSameBlockTarget(ControllerDiscoveryNode other) {
        return other != null && blockId.equals(other.blockId) && java.util.Objects.equals(subLevelId, other.subLevelId)
                && java.util.Objects.equals(blockPos, other.blockPos)
                && (dimension.isEmpty() || other.dimension.isEmpty() || dimension.equals(other.dimension));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("NodeId", nodeId);
        tag.putString("Kind", kind.name().toLowerCase(Locale.ROOT));
        tag.putString("GroupId", groupId);
        tag.putString("BlockId", blockId);
        tag.putString("Label", label);
        if (subLevelId != null) tag.putUUID("SubLevelId", subLevelId);
        if (blockPos != null) tag.putLong("BlockPos", blockPos.asLong());
        if (!dimension.isEmpty()) tag.putString("Dimension", dimension);
        return tag;
    }

    /** The node toTag wrote, or null when the tag names no node (a blank id or an unknown kind). */
    public static @Nullable ControllerDiscoveryNode fromTag(@Nullable CompoundTag tag) {
        if (tag == null || tag.getString("NodeId").isBlank()) return null;
        ControllerDiscoveryKind kind;
        try {
            kind = ControllerDiscoveryKind.valueOf(tag.getString("Kind").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        return new ControllerDiscoveryNode(tag.getString("NodeId"), kind, tag.getString("GroupId"), tag.getString("BlockId"),
                tag.getString("Label"), tag.hasUUID("SubLevelId") ? tag.getUUID("SubLevelId") : null,
                tag.contains("BlockPos") ? BlockPos.of(tag.getLong("BlockPos")) : null, tag.getString("Dimension"));
    }
}
