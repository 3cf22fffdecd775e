/*
 * One edit in an ordered mutation batch against a graph draft: the operation name (such as
 * "add_node", "remove_node", "connect", "disconnect", "set_input") and its arguments as a tag.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public record GraphMutation(String operation, CompoundTag arguments) {
    public GraphMutation {
        Objects.requireNonNull(operation, "operation");
        arguments = arguments == null ? new CompoundTag() : arguments.copy();
    }
}
