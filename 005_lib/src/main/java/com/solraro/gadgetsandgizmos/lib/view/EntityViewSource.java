/*
 * Exposes an entity as a view source. Its pose comes from the entity at the given partial tick,
 * and it counts as available only while the entity is alive and not removed.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** Adapter for an entity that owns its own view pose. */
public final class EntityViewSource implements ViewSource {
    private final Entity entity;

    public EntityViewSource(Entity entity) {
        this.entity = Objects.requireNonNull(entity);
    }

    @Override
    public ViewPose viewPose(float partialTick) {
        return ViewTransforms.entityPose(entity, partialTick);
    }

    @Override
    public Entity viewEntity() {
        return entity;
    }

    /**
     * Control input is ignored, so pan, tilt and zoom requests never move this view.
     */
    @Override
    public void controlView(double horizontalDegrees, double verticalDegrees, double zoomDelta) {
    }

    @Override
    public boolean isViewAvailable() {
        return entity.isAlive() && !entity.isRemoved();
    }
}
