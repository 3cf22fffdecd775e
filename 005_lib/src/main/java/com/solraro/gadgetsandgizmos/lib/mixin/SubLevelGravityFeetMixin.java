/*
 * Places the feet of an entity under active sub-level gravity along its oriented up axis instead
 * of straight down, and leaves every other case to Sable's default.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.companion.SableCompanion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ActiveSableCompanion.class, remap = false)
public abstract class SubLevelGravityFeetMixin implements SableCompanion {
    @Override
    public Vector3d getFeetPos(Entity entity, float feetOffset, @Nullable Quaterniondc orientation) {
        if (orientation == null || !SubLevelGravityApi.isActive(entity))
            return SableCompanion.super.getFeetPos(entity, feetOffset, orientation);
        Vector3d tiltedUp = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        Vec3 up = new Vec3(tiltedUp.x, tiltedUp.y, tiltedUp.z);
        // Feet sit feetOffset back along the rotated up vector. With an identity orientation and
        // an offset of 1.62, this is position minus (0, 1.62, 0).
        Vec3 feet = entity.position().subtract(up.scale(feetOffset));
        return new Vector3d(feet.x, feet.y, feet.z);
    }
}
