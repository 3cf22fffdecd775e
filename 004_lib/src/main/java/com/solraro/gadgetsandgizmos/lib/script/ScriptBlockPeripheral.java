/*
 * Base for peripheral bindings backed by one block entity, with the entity and the peripheral type
 * fixed at construction. Subclass method handlers call requireTarget, so calls fail with a
 * ScriptException once the entity has gone. Two bindings are equal only when they share a class,
 * the same block entity instance and the same type.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Objects;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Base type for block peripherals.
 *
 * @param <T> block entity type
 */
public abstract class ScriptBlockPeripheral<T extends BlockEntity> implements ScriptPeripheralBinding {
    private final String type;
    /** Current target block entity. */
    protected final T blockEntity;

    /**
     * Creates a block peripheral binding.
     *
     * @param blockEntity target block entity
     * @param type CC-visible peripheral type
     */
    protected ScriptBlockPeripheral(T blockEntity, String type) {
        this.blockEntity = Objects.requireNonNull(blockEntity);
        this.type = Objects.requireNonNull(type);
    }

    /** {@inheritDoc} */
    @Override
    public final String getType() {
        return type;
    }

    /** {@inheritDoc} */
    @Override
    public Object getTarget() {
        return blockEntity;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean equals(ScriptPeripheralBinding other) {
        // The class check makes the cast safe. The block entity is compared by identity, so only
        // bindings to the same entity object match.
        return other != null && other.getClass() == getClass() && ((ScriptBlockPeripheral<?>) other).blockEntity == blockEntity && other.getType().equals(type);
    }

    /**
     * Resolves the attached target for a method call.
     *
     * @return current block entity
     */
    protected final T requireTarget() {
        // This is checked on every call, not at construction, because the block entity can be
        // removed or lose its level while the binding still exists.
        if (blockEntity.isRemoved() || blockEntity.getLevel() == null) throw new ScriptException("peripheral target is no longer available");
        return blockEntity;
    }
}
