/*
 * Turns saved and runtime data into target bindings and prepares the tags that a target selection
 * stores. The resolve methods choose between a saved binding, a runtime payload, a map entry or a
 * name lookup. The face helpers encode a block face into a node id and find an existing selection
 * with the same block and face. discoveryData and accessData copy only listed keys, and the alias
 * helpers build the label that is shown.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerTargetMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class GraphTargetSelection {
	public static final String ALIASES_TAG = "DataTargetAliases";
	public static final int MAX_ALIAS_LENGTH = 64;

	private GraphTargetSelection() {
	}

	public static CompoundTag resolveBinding(@Nullable CompoundTag saved, @Nullable String runtimeType,
		@Nullable CompoundTag runtimePayload) {
		// A "target" runtime value is the binding itself, a "map" value takes its binding from
		// ControllerTargetMap.first, and any other type falls back to the saved binding.
		if ("target".equals(runtimeType)) {
			return runtimePayload == null ? new CompoundTag() : runtimePayload.copy();
		}
		if ("map".equals(runtimeType)) {
			return ControllerTargetMap.first(runtimePayload);
		}
		return saved == null ? new CompoundTag() : saved.copy();
	}

	public static CompoundTag resolveNamedBinding(@Nullable String type, @Nullable CompoundTag payload,
		Function<String, CompoundTag> names) {
		// Only string or any values carrying a string Value are looked up by name; a name the
		// lookup doesn't know yields an empty tag, not the saved one.
		if (!("string".equals(type) || "any".equals(type))
			|| payload == null || !payload.contains("Value", Tag.TAG_STRING)) {
			return resolveBinding(null, type, payload);
		}
		CompoundTag target = names.apply(payload.getString("Value"));
		return target == null ? new CompoundTag() : target.copy();
	}

	public static CompoundTag resolveNamedBinding(@Nullable CompoundTag saved, @Nullable String type,
		@Nullable CompoundTag payload, Function<String, CompoundTag> names) {
		// A null type keeps the saved binding, while any non-null type goes through the runtime
		// path with no saved fallback.
		if (type == null) return saved == null ? new CompoundTag() : saved.copy();
		return resolveNamedBinding(type, payload, names);
	}

	public static CompoundTag resolveDefaultBinding(@Nullable CompoundTag saved, @Nullable String type,
		@Nullable CompoundTag payload) {
		// A target payload lacking BlockPos does not replace a non-empty saved binding; every
		// other case follows resolveBinding.
		if ("target".equals(type) && (payload == null || !payload.contains("BlockPos"))
			&& saved != null && !saved.isEmpty()) return saved.copy();
		return resolveBinding(saved, type, payload);
	}

	public static ControllerDiscoveryNode withFace(ControllerDiscoveryNode target, @Nullable Direction face) {
		if (face == null) return target;
		String id = target.nodeId();
		// An existing suffix is replaced rather than stacked, so "node/face/north" with face UP
		// becomes "node/face/up"; 6 is the length of "/face/", and a suffix that doesn't name a
		// Direction stays part of the id.
		int suffix = id.lastIndexOf("/face/");
		if (suffix >= 0 && Direction.byName(id.substring(suffix + 6)) != null) {
			id = id.substring(0, suffix);
		}
		return new ControllerDiscoveryNode(id + "/face/" + face.getSerializedName(),
			target.kind(), target.groupId(), target.blockId(), target.label(),
			target.subLevelId(), target.blockPos());
	}

	public static @Nullable String matchingFace(Collection<ControllerDiscoveryNode> selections,
		Map<String, Direction> faces, ControllerDiscoveryNode target, @Nullable Direction face) {
		// Faces compare by identity, so a null face matches only selections that have no entry in
		// faces.
		return selections.stream()
			.filter(existing -> existing.hasSameBlockTarget(target)
				&& faces.get(existing.nodeId()) == face)
			.map(ControllerDiscoveryNode::nodeId)
			.findFirst()
			.orElse(null);
	}

	public static CompoundTag discoveryData(CompoundTag data) {
		CompoundTag selected = new CompoundTag();
		for (String key : List.of("TargetData", "SourceData", "DataTargets", "DataTargetFaces",
			"DataTargetAliases", "Target", "Face")) {
			if (data.contains(key)) selected.put(key, data.get(key).copy());
		}
		// getCompound yields an empty compound when Defaults is absent, and only the face default
		// is carried over while other defaults are dropped.
		CompoundTag defaults = data.getCompound("Defaults");
		if (defaults.contains("face")) {
			CompoundTag face = new CompoundTag();
			face.put("face", defaults.get("face").copy());
			selected.put("Defaults", face);
		}
		return selected;
	}

	public static CompoundTag accessData(CompoundTag source, ControllerDiscoveryNode target) {
		return accessData(source, target, List.of());
	}

	public static CompoundTag accessData(CompoundTag source, ControllerDiscoveryNode target,
		Collection<String> settings) {
		CompoundTag data = new CompoundTag();
		data.putString("Target", target.nodeId());
		data.putString("TargetLabel", target.label().isBlank() ? target.nodeId() : target.label());
		data.put("TargetData", target.toTag());
		for (String key : List.of("BindingId", "SignalValueType")) {
			if (source.contains(key)) data.put(key, source.get(key).copy());
		}
		for (String key : settings) {
			if (source.contains(key)) data.put(key, source.get(key).copy());
		}
		Tag face = source.getCompound("Defaults").get("face");
		if (face != null) {
			CompoundTag defaults = new CompoundTag();
			defaults.put("face", face.copy());
			data.put("Defaults", defaults);
		}
		return data;
	}

	public static String normalizeAlias(String alias) {
		// Strips outer whitespace, removes control characters, then cuts the result to 64
		// characters; null becomes an empty alias.
		String value = alias == null ? "" : alias.strip().replaceAll("[\\p{Cntrl}]", "");
		return value.length() <= MAX_ALIAS_LENGTH ? value : value.substring(0, MAX_ALIAS_LENGTH);
	}

	public static String label(ControllerDiscoveryNode target, @Nullable Direction face, String alias) {
		String value = normalizeAlias(alias);
		if (!value.isBlank()) return value;
		String name = target.label().isBlank() ? target.nodeId() : target.label();
		// Without an alias, a target labelled "Pump" with face north shows as "Pump (north)".
		return face == null ? name : name + " (" + face.getSerializedName() + ")";
	}
}
