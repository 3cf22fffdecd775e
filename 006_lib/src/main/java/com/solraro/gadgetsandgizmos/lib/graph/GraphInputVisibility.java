/*
 * Stores per-target visibility rules for input ports in an NBT compound and hides each port whose
 * selector value is not in that rule's allowed list. configure writes or clears one target's rules
 * under CONDITIONS_TAG. filter reads those rules together with a bindings compound that maps each
 * local port to target/port pairs, and asks accepts to check one rule against the selector's
 * payload under "Defaults". filterValues applies in-memory Condition objects directly to a value
 * map, with no NBT involved.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class GraphInputVisibility {
    public static final String CONDITIONS_TAG = "TargetInputConditions";

    private GraphInputVisibility() {
    }

    /**
     * values is copied into an immutable list, so later changes to the caller's list do not affect
     * the condition; List.copyOf throws on a null list or null elements.
     */
    public record Condition(String selector, List<String> values, String fallback) {
        public Condition {
            values = List.copyOf(values);
        }
    }

    /**
     * Replaces the target's whole rule set. An empty conditions map removes the target, and once
     * no targets remain the top-level tag is dropped. For example, configure(data, "t", Map.of())
     * when "t" was the only target deletes CONDITIONS_TAG entirely.
     */
    public static void configure(CompoundTag data, String target, Map<String, Condition> conditions) {
        // A missing tag yields an empty compound that is not attached to data, which is why the
        // result is written back with put below rather than only mutated.
        CompoundTag targets = data.getCompound(CONDITIONS_TAG);
        CompoundTag rules = new CompoundTag();
        conditions.forEach((port, condition) -> {
            CompoundTag rule = new CompoundTag();
            rule.putString("Selector", condition.selector());
            rule.putString("Fallback", condition.fallback());
            ListTag values = new ListTag();
            condition.values().forEach(value -> values.add(StringTag.valueOf(value)));
            rule.put("Values", values);
            rules.put(port, rule);
        });
        if (rules.isEmpty())
            targets.remove(target);
        else
            targets.put(target, rules);
        if (targets.isEmpty())
            data.remove(CONDITIONS_TAG);
        else
            data.put(CONDITIONS_TAG, targets);
    }

    /**
     * With no rules at all, the same ports map is returned; otherwise a new map in the original
     * order is built. An unbound port is checked against rules stored under the empty target name.
     * A bound port is kept if any of its bindings' rules accepts it.
     */
    public static Map<String, String> filter(Map<String, String> ports, CompoundTag data, CompoundTag bindings) {
        CompoundTag targets = data.getCompound(CONDITIONS_TAG);
        if (targets.isEmpty())
            return ports;
        // Reverse index from target to (target port to local port). It lets a selector named after
        // a target's port be read from the local port bound to it. If two local ports bind the
        // same target port, the later one wins.
        Map<String, Map<String, String>> targetPorts = new LinkedHashMap<>();
        for (String port : bindings.getAllKeys()) {
            for (Tag raw : bindings.getList(port, Tag.TAG_COMPOUND)) {
                CompoundTag binding = (CompoundTag) raw;
                targetPorts.computeIfAbsent(binding.getString("Target"), ignored -> new LinkedHashMap<>())
                        .put(binding.getString("Port"), port);
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        ports.forEach((port, type) -> {
            ListTag entries = bindings.getList(port, Tag.TAG_COMPOUND);
            // Passing "" as selectorPort makes accepts fall back to the rule's own Selector name.
            boolean visible = entries.isEmpty() && accepts(data, targets.getCompound(""), port, "");
            for (Tag raw : entries) {
                CompoundTag binding = (CompoundTag) raw;
                String target = binding.getString("Target");
                CompoundTag rules = targets.getCompound(target);
                String field = binding.getString("Port");
                String selector = rules.getCompound(field).getString("Selector");
                // Example: a rule on target "mixer", port "Rate", has Selector "Mode". If local
                // port "mode_in" binds mixer/Mode, the default of "mode_in" is read. An unbound
                // selector is used as it stands.
                String selectorPort = targetPorts.getOrDefault(target, Map.of()).getOrDefault(selector, selector);
                visible |= accepts(data, rules, field, selectorPort);
            }
            if (visible)
                result.put(port, type);
        });
        return result;
    }

    /**
     * A port without a rule is always visible. Otherwise the string at
     * Defaults/<selector>/Payload/Value is used, or Fallback when it is absent, and matched
     * case-insensitively against Values. With Values ["fast","slow"], a payload of "FAST" is
     * visible, and an empty Values list hides the port.
     */
    private static boolean accepts(CompoundTag data, CompoundTag rules, String port, String selectorPort) {
        if (!rules.contains(port))
            return true;
        CompoundTag rule = rules.getCompound(port);
        String selector = selectorPort.isBlank() ? rule.getString("Selector") : selectorPort;
        CompoundTag value = data.getCompound("Defaults").getCompound(selector).getCompound("Payload");
        String selected = value.contains("Value", Tag.TAG_STRING)
                ? value.getString("Value")
                : rule.getString("Fallback");
        return rule.getList("Values", Tag.TAG_STRING).stream()
                .anyMatch(entry -> entry.getAsString().equalsIgnoreCase(selected));
    }

    /**
     * The selector is looked up among the same values map, and Fallback is used when it is missing
     * there. Ports without a condition are always kept, in input order.
     */
    public static Map<String, GraphValue> filterValues(
            Map<String, GraphValue> values,
            Map<String, Condition> conditions) {
        Map<String, GraphValue> result = new LinkedHashMap<>();
        values.forEach((port, value) -> {
            Condition condition = conditions.get(port);
            GraphValue selector = condition == null ? null : values.get(condition.selector());
            String selected = condition == null ? "" : selector == null ? condition.fallback() : selector.asString();
            if (condition == null || condition.values().stream().anyMatch(entry -> entry.equalsIgnoreCase(selected)))
                result.put(port, value);
        });
        return result;
    }
}
