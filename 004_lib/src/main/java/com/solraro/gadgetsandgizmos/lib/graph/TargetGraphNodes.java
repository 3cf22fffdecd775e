/*
 * Defines the target and get_targets data nodes and stores target references. select writes the
 * chosen discovery node into node data, and reference and payload wrap and unwrap a compound as a
 * "target" value. The two execute methods read either the node's configuration or the host's
 * target service.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Serializable target references and their explicit list producer. */
public final class TargetGraphNodes {

    public static final String TARGET_DATA = "TargetData";

    private TargetGraphNodes() {
    }

    public static GraphNodeDefinition targetDefinition(String namespace) {
        return new GraphNodeDefinition(ResourceLocation.fromNamespaceAndPath(namespace, "target").toString(), "data",
                Map.of(), GraphPortOrder.ports("target", "target"), false);
    }

    public static GraphNodeDefinition getTargetsDefinition(String namespace) {
        return new GraphNodeDefinition(ResourceLocation.fromNamespaceAndPath(namespace, "get_targets").toString(), "data",
                Map.of(), GraphPortOrder.ports("targets", "list"), false);
    }

    public static void select(CompoundTag data, @Nullable ControllerDiscoveryNode target) {
        // Clearing removes all three keys together, so no stale label or data outlives the id.
        if (target == null) {
            data.remove("Target");
            data.remove("TargetLabel");
            data.remove(TARGET_DATA);
            return;
        }
        data.putString("Target", target.nodeId());
        // A blank label falls back to the node id.
        data.putString("TargetLabel", target.label().isBlank() ? target.nodeId() : target.label());
        data.put(TARGET_DATA, target.toTag());
    }

    public static GraphValue reference(CompoundTag data) {
        return new GraphValue("target", GraphDataNbt.fromCompound(data));
    }

    public static CompoundTag payload(GraphValue reference) {
        // The inverse of reference: a null value or any other type gives an empty compound.
        return reference != null && "target".equals(reference.type())
                && reference.value() instanceof GraphDataValue.CompoundValue data
                ? GraphDataNbt.toCompound(data) : new CompoundTag();
    }

    public static Map<String, GraphValue> target(GraphExecutionContext ctx, Map<String, GraphValue> inputs) {
        GraphValue selected = ctx.configuration(TARGET_DATA);
        // Only a configured "target" value holding a compound passes through; anything else yields
        // a target with an empty compound.
        return Map.of("target", selected != null && "target".equals(selected.type())
                && selected.value() instanceof GraphDataValue.CompoundValue ? selected : reference(new CompoundTag()));
    }

    public static Map<String, GraphValue> getTargets(GraphExecutionContext ctx, Map<String, GraphValue> inputs) {
        // Without a host target service an empty source is used, so the node outputs an empty
        // list.
        GraphTargetSource source = ctx.service(GraphHostServices.TARGETS).orElse(List::of);
        List<GraphValue> targets = source.targets();
        // A null list becomes empty, and null or non-target entries are dropped, so the output
        // holds only target values.
        return Map.of("targets", GraphValue.list(targets == null ? List.of() : targets.stream()
                .filter(Objects::nonNull).filter(val -> "target".equals(val.type())).toList()));
    }
}
