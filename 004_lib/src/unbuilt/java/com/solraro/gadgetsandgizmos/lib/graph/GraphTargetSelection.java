/*
 * Picks the target binding tag a graph node uses, letting a value supplied at runtime win over the
 * saved one, and builds face-qualified discovery nodes and display labels. resolveDefaultBinding
 * and the four-argument resolveNamedBinding apply their own precedence checks, then fall through
 * to resolveBinding. Every resolver returns a copy or a fresh tag, so callers can change the
 * result without touching the inputs. withFace, matchingFace and label share the
 * "/face/<direction>" suffix convention on node ids.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerTargetMap;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class GraphTargetSelection {
    public static final String ALIASES_TAG = "DataTargetAliases";
    /**
     * normalizeAlias cuts cleaned aliases to this many UTF-16 chars.
     */
    public static final int MAX_ALIAS_LENGTH = 64;

    private GraphTargetSelection() {
    }

    public static CompoundTag resolveBinding(
            @Nullable final CompoundTag saved,
            @Nullable final String runtimeType,
            @Nullable final CompoundTag runtimePayload) {
        // A "target" payload replaces the saved binding even when it is empty. Any type other than
        // "target" or "map", null included, falls back to a copy of the saved binding.
        if ("target".equals(runtimeType)) {
            return runtimePayload == null ? new CompoundTag() : runtimePayload.copy();
        }
        if ("map".equals(runtimeType)) {
            return ControllerTargetMap.first(runtimePayload);
        }
        return saved == null ? new CompoundTag() : saved.copy();
    }

    public static CompoundTag resolveNamedBinding(
            @Nullable final String runtimeType,
            @Nullable final CompoundTag runtimePayload,
            final Function<String, CompoundTag> lookup) {
        // A string value, typed "string" or "any", is used as a name for lookup, and an unknown
        // name gives an empty tag. Every other case passes null as saved, so types other than
        // "target" or "map" resolve to an empty tag here.
        if (("string".equals(runtimeType) || "any".equals(runtimeType))
                && runtimePayload != null
                && runtimePayload.contains("Value", Tag.TAG_STRING)) {
            final CompoundTag named = lookup.apply(runtimePayload.getString("Value"));
            return named == null ? new CompoundTag() : named.copy();
        }
        return resolveBinding(null, runtimeType, runtimePayload);
    }

    public static CompoundTag resolveNamedBinding(
            @Nullable final CompoundTag saved,
            @Nullable final String runtimeType,
            @Nullable final CompoundTag runtimePayload,
            final Function<String, CompoundTag> lookup) {
        // A null runtime type keeps the saved binding. Any non-null type lets the runtime side
        // decide, even when that resolves to an empty tag.
        if (runtimeType == null) {
            return saved == null ? new CompoundTag() : saved.copy();
        }
        return resolveNamedBinding(runtimeType, runtimePayload, lookup);
    }

    public static CompoundTag resolveDefaultBinding(
            @Nullable final CompoundTag saved,
            @Nullable final String runtimeType,
            @Nullable final CompoundTag runtimePayload) {
        // A runtime "target" without a BlockPos key does not override a non-empty saved binding.
        // For example, an empty runtime target with a saved position keeps the saved one, where
        // plain resolveBinding would return the empty tag.
        if ("target".equals(runtimeType)
                && (runtimePayload == null || !runtimePayload.contains("BlockPos"))
                && saved != null
                && !saved.isEmpty()) {
            return saved.copy();
        }
        return resolveBinding(saved, runtimeType, runtimePayload);
    }

    public static ControllerDiscoveryNode withFace(final ControllerDiscoveryNode node, @Nullable final Direction face) {
        if (face == null) {
            return node;
        }
        var id = node.nodeId();
        // Only a trailing "/face/<name>" is stripped, and only when the name parses as a
        // Direction, so applying a face twice replaces it instead of stacking it:
        // "pump/face/north" with face up becomes "pump/face/up". The 6 is the length of "/face/".
        final int lastFace = id.lastIndexOf("/face/");
        if (lastFace >= 0 && Direction.byName(id.substring(lastFace + 6)) != null) {
            id = id.substring(0, lastFace);
        }
        return new ControllerDiscoveryNode(
                id + "/face/" + face.getSerializedName(),
                node.kind(),
                node.groupId(),
                node.blockId(),
                node.label(),
                node.subLevelId(),
                node.blockPos());
    }

    @Nullable
    public static String matchingFace(
            final Collection<ControllerDiscoveryNode> selected,
            final Map<String, Direction> faces,
            final ControllerDiscoveryNode node,
            @Nullable final Direction face) {
        // Returns the id of the first selected node on the same block whose recorded face equals
        // the given one, or null if there is none. A null face matches candidates that have no
        // entry in faces.
        return selected.stream()
                .filter(candidate -> candidate.hasSameBlockTarget(node)
                        && faces.get(candidate.nodeId()) == face)
                .map(ControllerDiscoveryNode::nodeId)
                .findFirst()
                .orElse(null);
    }

    public static String normalizeAlias(final String alias) {
        // The alias is stripped of surrounding whitespace, then control characters are removed,
        // then it is truncated. Null becomes "".
        final var clean = (alias == null ? "" : alias)
                .strip()
                .replaceAll("[\\p{Cntrl}]", "");
        return clean.length() <= MAX_ALIAS_LENGTH ? clean : clean.substring(0, MAX_ALIAS_LENGTH);
    }

    public static String label(
            final ControllerDiscoveryNode node,
            @Nullable final Direction face,
            final String alias) {
        final var custom = normalizeAlias(alias);
        // A non-blank alias always wins. Otherwise the node label is used, or the node id when the
        // label is blank, with the face appended, as in "Pump (north)".
        if (!custom.isBlank()) {
            return custom;
        }
        final var base = node.label().isBlank() ? node.nodeId() : node.label();
        return face == null ? base : base + " (" + face.getSerializedName() + ")";
    }
}
