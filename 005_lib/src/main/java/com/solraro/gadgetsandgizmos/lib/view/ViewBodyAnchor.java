/*
 * Supplies the origin point that view-opened menus are measured from. The constructor asks the
 * current provider for a supplier once and keeps it. The default therefore freezes the entity's
 * position at construction, while a registered provider can report a moving one.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Origin position of an entity through a replaceable provider; the default snapshots its current position. */
public final class ViewBodyAnchor {
    private static final Function<Entity, Supplier<Vec3>> VANILLA =
            entity -> { var pos = entity.position(); return () -> pos; };
    private static volatile Function<Entity, Supplier<Vec3>> provider = VANILLA;
    private final Supplier<Vec3> position;

    public ViewBodyAnchor(Entity entity) {
        position = provider.apply(entity);
    }

    public Vec3 position() {
        return position.get();
    }

    public static synchronized void register(Function<Entity, Supplier<Vec3>> val) {
        Objects.requireNonNull(val, "provider");
        // Only one replacement provider may be registered. Registering the same one again is
        // accepted, and registering a different one throws.
        if (provider != VANILLA && provider != val) {
            throw new IllegalStateException("A view anchor provider is already registered");
        }
        provider = val;
    }
}
