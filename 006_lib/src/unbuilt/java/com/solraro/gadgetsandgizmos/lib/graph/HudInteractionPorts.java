package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Projects HUD interaction widgets into the ordinary
 * {@code PortSections.Outputs} exec/value pairs.
 *
 * <p>Sections are keyed by {@code hud:} plus the widget's interaction id.
 * Widgets without both an exec and a value port are skipped.
 */
public final class HudInteractionPorts {
	private HudInteractionPorts() {
	}

	/**
	 * Rebuilds the HUD interaction sections so the exec/value ports
	 * follow the current {@code WidgetElements}. Also maintains the
	 * {@code OutputLabels} kind map and the {@code HudOutputOrder} companion
	 * list ({@link #ordered}).
	 */
	public static void synchronize(CompoundTag data) {
		CompoundTag sides = data.getCompound("PortSections");
		CompoundTag outputs = sides.getCompound("Outputs");
		// Copies the keys first, so removing entries does not modify the key set being iterated.
		for (String id : Set.copyOf(outputs.getAllKeys())) {
			if (id.startsWith("hud:")) {
				outputs.remove(id);
			}
		}

		// Kinds are only added or overwritten here; entries already present for other ports stay
		// in the map.
		CompoundTag meta = data.getCompound("OutputLabels");
		ListTag order = new ListTag();
		for (Tag raw : data.getList("WidgetElements", CompoundTag.TAG_COMPOUND)) {
			CompoundTag widget = (CompoundTag) raw;
			String exec = widget.getString("ExecPort");
			String feedback = widget.getString("ValuePort");
			// A widget needs both ports; with either blank it adds no section, order entry or
			// kind.
			if (exec.isBlank() || feedback.isBlank()) {
				continue;
			}

			// Widgets sharing an InteractionId share one key, so the later section replaces the
			// earlier one, while both still add to the order list.
			String section = "hud:" + widget.getString("InteractionId");
			String label = widget.getString("Text");
			if (label.isBlank()) {
				label = widget.getString("Type");
			}

			CompoundTag entry = new CompoundTag();
			entry.putString("Label", label);
			ListTag ports = new ListTag();
			ports.add(StringTag.valueOf(exec));
			ports.add(StringTag.valueOf(feedback));
			entry.put("Ports", ports);
			outputs.put(section, entry);

			// Pairs are stored exec first, then value, in WidgetElements order.
			order.add(StringTag.valueOf(exec));
			order.add(StringTag.valueOf(feedback));
			meta.putString(exec, "Exec");
			meta.putString(feedback, "Value");
		}

		// Written back because getCompound returns a fresh tag that is not attached when the key
		// is absent.
		sides.put("Outputs", outputs);
		data.put("PortSections", sides);
		data.put("OutputLabels", meta);
		data.put("HudOutputOrder", order);
	}

	/**
	 * Orders an output map's keys by the stored {@code HudOutputOrder}, keeping
	 * any ports the order list does not know about after the ordered ones.
	 */
	public static Map<String, String> ordered(CompoundTag data, Map<String, String> ports) {
		LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
		for (Tag raw : data.getList("HudOutputOrder", Tag.TAG_STRING)) {
			String port = raw.getAsString();
			// Stored ports missing from the map are skipped.
			if (ports.containsKey(port)) {
				ordered.put(port, ports.get(port));
			}
		}
		// Unlisted ports follow in the map's own iteration order; already placed ports keep their
		// position.
		ports.forEach(ordered::putIfAbsent);
		return ordered;
	}

	/** Whether the two tags differ. */
	public static boolean changed(CompoundTag before, CompoundTag after) {
		// Deep tag equality; two nulls count as unchanged.
		return !Objects.equals(before, after);
	}
}
