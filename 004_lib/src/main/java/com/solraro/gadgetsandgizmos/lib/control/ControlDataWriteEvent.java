/*
 * Event describing a control data write from a source block entity to a target block entity. It
 * carries an operation id, a revision number, the written graph values and an optional interaction
 * origin. Every field is fixed at construction, so listeners read a snapshot and cannot change
 * what is reported.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.interaction.InteractionOrigin;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

/** Describes a control data write from a source block entity to a target block entity. */
public final class ControlDataWriteEvent extends Event {
    private final BlockEntity source;
    private final BlockEntity target;
    private final ResourceLocation operation;
    private final long revision;
    private final Map<String, GraphValue> values;
    /**
     * Null when the write has no interaction origin.
     */
    @Nullable
    private final InteractionOrigin origin;

    public ControlDataWriteEvent(BlockEntity source, BlockEntity target, ResourceLocation operation,
            long revision, Map<String, GraphValue> values, @Nullable InteractionOrigin origin) {
        this.source = source;
        this.target = target;
        this.operation = operation;
        this.revision = revision;
        // Map.copyOf gives an unmodifiable copy, so later changes to the caller's map are not
        // seen. It also rejects null keys or values.
        this.values = Map.copyOf(values);
        this.origin = origin;
    }

    public BlockEntity source() { return source; }
    public BlockEntity target() { return target; }
    public ResourceLocation operation() { return operation; }
    public long revision() { return revision; }
    public Map<String, GraphValue> values() { return values; }
    @Nullable
    public InteractionOrigin origin() { return origin; }
}
