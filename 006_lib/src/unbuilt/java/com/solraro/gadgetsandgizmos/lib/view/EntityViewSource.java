/*
 * Builds a camera pose from an entity's interpolated eye position and view rotation with a fixed
 * field of view of 70, and carries it into world space when the entity is inside a Sable
 * sub-level. Control input is ignored, and the view is available while the entity is alive and not
 * removed.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;

/** View from an entity's eyes, transformed to world space when it is inside a Sable sub-level. */
public final class EntityViewSource implements ViewSource {
    private final Entity entity;

    public EntityViewSource(Entity entity) { this.entity = Objects.requireNonNull(entity); }

    @Override
    public ViewPose viewPose(float partialTick) {
        SubLevel owner = SableLevelApi.containing(entity);
        Quaterniond orientation = new Quaterniond().rotationYXZ(Math.toRadians(180.0F - entity.getViewYRot(partialTick)),
                Math.toRadians(-entity.getViewXRot(partialTick)), 0.0);
        // The sub-level orientation is multiplied on the left, turning the entity's local view
        // rotation into a world orientation.
        if (owner != null) orientation = new Quaterniond(owner.logicalPose().orientation()).mul(orientation);
        return new ViewPose(SableTransformApi.toWorldPosition(owner, entity.getEyePosition(partialTick)), orientation, 70.0);
    }

    @Override public Entity viewEntity() { return entity; }
    @Override public void controlView(double panDelta, double tiltDelta, double zoomSteps) { }
    @Override public boolean isViewAvailable() { return entity.isAlive() && !entity.isRemoved(); }
}
