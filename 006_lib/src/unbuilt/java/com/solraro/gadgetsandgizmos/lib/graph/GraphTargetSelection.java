package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/** Shared identity and labelling rules for graph ControllerTarget selections. */
public final class GraphTargetSelection {
    public static final String ALIASES_TAG = "DataTargetAliases";
    public static final int MAX_ALIAS_LENGTH = 64;

    private GraphTargetSelection() {
    }

    /** Replaces any existing face suffix of the target id with the given face; null returns the target unchanged. */
    public static ControllerDiscoveryNode withFace(ControllerDiscoveryNode target,
                                                   @Nullable Direction face) {
        if (face == null)
            return target;
        var id = target.nodeId();
        var suffix = id.lastIndexOf("/face/");
        // Only a suffix naming a real Direction is stripped, so repeated calls replace the face
        // instead of stacking: "x/face/north" with EAST gives "x/face/east".
        if (suffix >= 0 && Direction.byName(id.substring(suffix + "/face/".length())) != null)
            id = id.substring(0, suffix);
        return new ControllerDiscoveryNode(id + "/face/" + face.getSerializedName(), target.kind(),
                target.groupId(), target.blockId(), target.label(), target.subLevelId(),
                target.blockPos());
    }

    /** Returns the id of a selection on the same block using the given face, or null. */
    @Nullable
    public static String matchingFace(Collection<ControllerDiscoveryNode> selections,
                                      Map<String, Direction> faces,
                                      ControllerDiscoveryNode target,
                                      @Nullable Direction face) {
        // A null face matches selections with no entry in faces. The first match in iteration
        // order wins.
        return selections.stream()
                .filter(existing -> existing.hasSameBlockTarget(target) && faces.get(existing.nodeId()) == face)
                .map(ControllerDiscoveryNode::nodeId)
                .findFirst()
                .orElse(null);
    }

    public static String normalizeAlias(@Nullable String alias) {
        var value = alias == null ? "" : alias.strip().replaceAll("[\\p{Cntrl}]", "");
        // Control characters are removed before truncation, so they do not count toward the limit,
        // which is measured in UTF-16 chars.
        return value.length() <= MAX_ALIAS_LENGTH ? value : value.substring(0, MAX_ALIAS_LENGTH);
    }

    /** Use the alias when present, otherwise the target label or id with the face appended. */
    public static String label(ControllerDiscoveryNode target, @Nullable Direction face, String alias) {
        var value = normalizeAlias(alias);
        // An alias that normalizes to blank falls back to the label, then to the id.
        if (!value.isBlank())
            return value;
        var name = target.label().isBlank() ? target.nodeId() : target.label();
        return face == null ? name : name + " (" + face.getSerializedName() + ")";
    }
}
