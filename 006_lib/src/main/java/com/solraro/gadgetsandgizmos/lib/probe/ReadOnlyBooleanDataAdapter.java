/*
 * Exposes a single readable boolean port on block entities of one type, and answers reads by
 * testing the target with a predicate. The one-element port list is built in the constructor and
 * returned for every target. Writes fall through to the interface default, which refuses them.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ReadOnlyBooleanDataAdapter<T extends BlockEntity> implements BlockEntityDataAdapter<T> {

    private final Class<T> targetType;
    private final List<BlockEntityDataPort> ports;
    private final Predicate<? super T> probe;

    public ReadOnlyBooleanDataAdapter(Class<T> targetType, String port, Predicate<? super T> probe) {
        this.targetType = Objects.requireNonNull(targetType, "targetType");
        // The port name is not null-checked here.
        this.ports = List.of(BlockEntityDataPort.readable(port, "boolean"));
        this.probe = Objects.requireNonNull(probe, "probe");
    }

    @Override
    public Class<T> targetType() {
        return targetType;
    }

    @Override
    public List<BlockEntityDataPort> ports(T target) {
        return ports;
    }

    @Override
    public GraphValue read(T target, String port) {
        // A null target or any port id other than the single one reads as null, not as false.
        if (target == null || !ports.getFirst().id().equals(port)) {
            return null;
        }
        return GraphValue.bool(probe.test(target));
    }
}
