/*
 * Decides whether an edit may replace a saved graph when some node types are privileged. run
 * records the acting player in a thread-local for the duration of an action, and canReplace,
 * called within that action, lets an operator through. Otherwise canReplace requires the
 * privileged part of the old and new graph to match; outside run the actor is null, so only that
 * check applies. The privileged part is built by projection, which collects privileged nodes and
 * everything upstream of them, while contains searches nested function graphs.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Policy helpers for graph effects that must not be requested by an ordinary edit. */
public final class PrivilegedGraphEdits {
    /**
     * Set only inside run and read by canReplace on the same thread.
     */
    private static final ThreadLocal<ServerPlayer> ACTOR = new ThreadLocal<>();

    private PrivilegedGraphEdits() {}

    /** Permission level 2, the level operators need for commands. */
    public static boolean isOperator(ServerPlayer player) {
        return player != null && player.hasPermissions(2);
    }

    public static void run(ServerPlayer player, Runnable action) {
        ServerPlayer previous = ACTOR.get();
        ACTOR.set(player);
        try {
            action.run();
        } finally {
            // Restoring the previous actor lets run calls nest; removing it otherwise leaves no
            // player on the thread after the outermost call.
            if (previous == null) ACTOR.remove(); else ACTOR.set(previous);
        }
    }

    public static boolean canReplace(CompoundTag previous, CompoundTag next, Predicate<String> privileged) {
        // A non-operator passes only when the projections are equal. For example, adding a
        // privileged node to a graph that had none makes the new projection non-empty, so the edit
        // fails.
        return isOperator(ACTOR.get()) || projection(previous, privileged).equals(projection(next, privileged));
    }

    public static boolean contains(CompoundTag graph, Predicate<String> privileged) {
        for (Tag value : graph.getList("Nodes", Tag.TAG_COMPOUND)) {
            if (privileged.test(((CompoundTag) value).getString("Type"))) return true;
        }
        for (Tag value : graph.getList("Functions", Tag.TAG_COMPOUND)) {
            // Each function is searched as its own graph with Nodes and Functions lists, to any
            // depth.
            if (contains((CompoundTag) value, privileged)) return true;
        }
        return false;
    }

    private static CompoundTag projection(CompoundTag graph, Predicate<String> privileged) {
        CompoundTag result = new CompoundTag();
        ListTag nodes = graph.getList("Nodes", Tag.TAG_COMPOUND);
        ListTag edges = graph.getList("Edges", Tag.TAG_COMPOUND);
        Set<String> required = new HashSet<>();
        for (Tag value : nodes) {
            CompoundTag node = (CompoundTag) value;
            if (privileged.test(node.getString("Type"))) required.add(node.getString("Id"));
        }

        // Add every node that feeds a required node until nothing new is found,
        // so the whole upstream of the privileged nodes is compared.
        boolean grew;
        // With edges A->P and B->A and P privileged, one pass adds A and a later pass adds B; the
        // loop stops once a pass adds nothing.
        do {
            grew = false;
            for (Tag value : edges) {
                CompoundTag edge = (CompoundTag) value;
                if (required.contains(edge.getString("ToNode"))) grew |= required.add(edge.getString("FromNode"));
            }
        } while (grew);

        for (Tag value : nodes) {
            CompoundTag node = (CompoundTag) value;
            if (required.contains(node.getString("Id"))) {
                String key = "node:" + node.getString("Id");
                // Two nodes with the same id get distinct keys so neither overwrites the other;
                // the key depends on insertion order, so reordering duplicates changes the
                // projection.
                if (result.contains(key)) key = "duplicate:" + key + ":" + result.size();
                result.put(key, node.copy());
            }
        }
        for (Tag value : edges) {
            CompoundTag edge = (CompoundTag) value;
            // Edges touching a required node at either end are kept, so rewiring a privileged
            // node's outputs also counts as a change.
            if (required.contains(edge.getString("FromNode")) || required.contains(edge.getString("ToNode"))) {
                String key = "edge:" + edge.getString("Id");
                if (result.contains(key)) key = "duplicate:" + key + ":" + result.size();
                result.put(key, edge.copy());
            }
        }
        if (required.isEmpty()) {
            // Privileged nodes only inside functions: compare the whole graph without revision and viewport.
            for (Tag value : graph.getList("Functions", Tag.TAG_COMPOUND)) {
                CompoundTag function = (CompoundTag) value;
                if (!contains(function, privileged)) continue;
                CompoundTag whole = graph.copy();
                for (String key : java.util.Set.of("Revision", "ViewportX", "ViewportY", "ViewportZoom")) {
                    whole.remove(key);
                }
                result.put("Graph", whole);
                break;
            }
            // An empty result equals another empty result, so two graphs with no privileged nodes
            // anywhere always compare equal.
            return result;
        }

        // Variables and functions are compared whole.
        result.put("Variables", graph.getCompound("Variables").copy());
        result.put("Functions", graph.getList("Functions", Tag.TAG_COMPOUND).copy());
        return result;
    }
}
