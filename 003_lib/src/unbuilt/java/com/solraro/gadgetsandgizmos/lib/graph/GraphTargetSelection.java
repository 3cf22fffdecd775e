/*
 * Decides which target tag a node input binds to, based on the input's type and any connected
 * payload. It also builds face-specific node identities and display labels. Node identities carry
 * an optional "/face/<direction>" suffix. withFace writes that suffix, matchingFace compares faces
 * through a node-to-face map, and label shows the face in brackets.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerTargetMap;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** Resolves target aliases and face-bound targets. */
public final class GraphTargetSelection {
    public static final String ALIASES_TAG = "DataTargetAliases";
    public static final int MAX_ALIAS_LENGTH = 64;

    private GraphTargetSelection() {}

    public static CompoundTag resolveBinding(@Nullable CompoundTag saved,
            @Nullable String inputType, @Nullable CompoundTag connectedPayload) {
        // A "target" input always follows the connection, and ignores the saved tag even when
        // nothing is connected, in which case it gives an empty tag.
        if ("target".equals(inputType)) return connectedPayload == null
                ? new CompoundTag()
                : connectedPayload.copy();
        if ("map".equals(inputType)) return ControllerTargetMap.first(connectedPayload);
        return saved == null ? new CompoundTag() : saved.copy();
    }

    public static CompoundTag resolveDefaultBinding(@Nullable CompoundTag fallback,
            @Nullable String inputType, @Nullable CompoundTag connectedPayload) {
        // The fallback wins only for a "target" input whose payload is missing or has no
        // "BlockPos" entry, and only when the fallback is non-empty. Every other case resolves
        // normally, with the fallback treated as the saved tag.
        if ("target".equals(inputType)
                && (connectedPayload == null || !connectedPayload.contains("BlockPos"))
                && fallback != null && !fallback.isEmpty()) return fallback.copy();
        return resolveBinding(fallback, inputType, connectedPayload);
    }

    public static ControllerDiscoveryNode withFace(ControllerDiscoveryNode selection,
            @Nullable Direction face) {
        if (face == null) return selection;
        String identity = selection.nodeId();
        int marker = identity.lastIndexOf("/face/");
        // An existing face suffix (6 is the length of "/face/") is stripped only when its tail
        // names a Direction. For example, "n1/face/north" with UP becomes "n1/face/up".
        if (marker >= 0 && Direction.byName(identity.substring(marker + 6)) != null) identity =
                identity.substring(0, marker);
        return new ControllerDiscoveryNode(identity + "/face/" + face.getSerializedName(),
                selection.kind(), selection.groupId(), selection.blockId(), selection.label(),
                selection.subLevelId(), selection.blockPos());
    }

    @Nullable
    public static String matchingFace(Collection<ControllerDiscoveryNode> selected,
            Map<String, Direction> facesByNode, ControllerDiscoveryNode candidate,
            @Nullable Direction face) {
        // Faces are compared by reference from the map, so a null face matches nodes that have no
        // map entry. The result is null when no selected node matches.
        return selected.stream()
                .filter(existing -> existing.hasSameBlockTarget(candidate)
                        && facesByNode.get(existing.nodeId()) == face)
                .map(ControllerDiscoveryNode::nodeId)
                .findFirst()
                .orElse(null);
    }

    public static String normalizeAlias(String value) {
        // Whitespace is stripped first and control characters are removed afterwards, and the
        // result is cut to 64 chars.
        String normalized = value == null
                ? ""
                : value.strip().replaceAll("[\\p{Cntrl}]", "");
        return normalized.length() <= MAX_ALIAS_LENGTH
                ? normalized
                : normalized.substring(0, MAX_ALIAS_LENGTH);
    }

    public static String label(ControllerDiscoveryNode node, @Nullable Direction face,
            String alias) {
        String normalized = normalizeAlias(alias);
        if (!normalized.isBlank()) return normalized;
        // Used only when the alias is blank. For example, label "Tank" with face NORTH gives "Tank
        // (north)".
        String base = node.label().isBlank() ? node.nodeId() : node.label();
        return face == null ? base : base + " (" + face.getSerializedName() + ")";
    }
}
