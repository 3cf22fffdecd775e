/*
 * Keeps a widget node's generated interaction outputs in step with its WidgetElements list.
 * synchronize rebuilds every "hud:" output section, writes Exec/Value/Player labels and stores the
 * port order in HudOutputOrder. ordered later reads that order to sort a port map, and changed
 * compares two data snapshots.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Generated widget interaction ports and stable ordering. */
public final class HudInteractionPorts {

    private HudInteractionPorts() {
    }

    /**
     * Scans elements in list order and stops at the first one whose Type and ValuePort both match.
     */
    public static boolean isValueType(CompoundTag data, String port, String type) {
        for (Tag raw : data.getList("WidgetElements", Tag.TAG_COMPOUND)) {
            CompoundTag elm = (CompoundTag) raw;
            if (type.equals(elm.getString("Type")) && port.equals(elm.getString("ValuePort")))
                return true;
        }
        return false;
    }

    public static void synchronize(CompoundTag data) {
        CompoundTag sides = data.getCompound("PortSections");
        CompoundTag sections = sides.getCompound("Outputs");
        // The keys are copied first because removing from the live key set while iterating it
        // would fail; only sections with the "hud:" prefix are dropped, so other output sections
        // survive.
        for (String id : Set.copyOf(sections.getAllKeys())) if (id.startsWith("hud:"))
            sections.remove(id);
        CompoundTag labels = data.getCompound("OutputLabels");
        ListTag order = new ListTag();
        for (Tag raw : data.getList("WidgetElements", Tag.TAG_COMPOUND)) {
            CompoundTag elm = (CompoundTag) raw;
            String exec = elm.getString("ExecPort");
            String value = elm.getString("ValuePort");
            String player = elm.getString("PlayerPort");
            // An element lacking an exec or value port gets no section, no labels and no place in
            // the order.
            if (exec.isBlank() || value.isBlank())
                continue;
            // A repeated InteractionId replaces the earlier section under the same id, while both
            // elements' ports still go into the order list.
            String id = "hud:" + elm.getString("InteractionId");
            String label = elm.getString("Text");
            if (label.isBlank())
                label = elm.getString("Type");
            CompoundTag section = new CompoundTag();
            section.putString("Label", label);
            ListTag ports = new ListTag();
            ports.add(StringTag.valueOf(exec));
            ports.add(StringTag.valueOf(value));
            if (!player.isBlank())
                ports.add(StringTag.valueOf(player));
            section.put("Ports", ports);
            sections.put(id, section);
            order.add(StringTag.valueOf(exec));
            order.add(StringTag.valueOf(value));
            if (!player.isBlank()) {
                order.add(StringTag.valueOf(player));
                labels.putString(player, "Player");
            }
            labels.putString(exec, "Exec");
            labels.putString(value, "Value");
        }
        // getCompound gives a detached empty tag when a key is missing, so the edited compounds
        // are put back explicitly to make sure they land in data.
        sides.put("Outputs", sections);
        data.put("PortSections", sides);
        data.put("OutputLabels", labels);
        data.put("HudOutputOrder", order);
    }

    public static Map<String, String> ordered(CompoundTag data, Map<String, String> ports) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Tag raw : data.getList("HudOutputOrder", Tag.TAG_STRING)) {
            String key = raw.getAsString();
            if (ports.containsKey(key))
                result.put(key, ports.get(key));
        }
        // Ports named in HudOutputOrder come first, in that order, and the rest follow in their
        // own order; for order [e, v] and ports {x, v, e} the result is {e, v, x}.
        ports.forEach(result::putIfAbsent);
        return result;
    }

    public static boolean changed(CompoundTag previous, CompoundTag next) {
        return !Objects.equals(previous, next);
    }
}
