/*
 * Runs on each explosion detonation in a server level and finds Sable sub-levels whose bounding
 * box overlaps a cube sized by the blast reach. For each such craft, it converts the explosion
 * position into the craft's frame with the inverse pose and builds box bounds from the plot. It
 * then asks BlastImpulseModel for an impulse, using those bounds with the craft's mass and centre
 * of mass. Config values are read fresh for each event and craft. An impulse that comes back is
 * applied to the craft's rigid body, and an exception on one craft is logged without stopping the
 * others.
 */
package com.nordalix.aeronauticsblastphysics.physics;

import com.nordalix.aeronauticsblastphysics.AeronauticsBlastPhysics;
import com.nordalix.aeronauticsblastphysics.config.BlastPhysicsConfig;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.joml.Vector3d;

/** Adapts vanilla explosion events to Sable's rigid-body craft coordinates. */
public final class ExplosionImpulseHandler {
    private ExplosionImpulseHandler() {
    }

    public static void onExplosionDetonate(final ExplosionEvent.Detonate event) {
        // The master switch is checked first, and client-side levels are skipped.
        if (!BlastPhysicsConfig.ENABLED.get() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        final Explosion explosion = event.getExplosion();
        // The explosion radius serves as the power. The reach here only sizes the coarse search
        // box, and calculate recomputes the same product.
        final double power = explosion.radius();
        final double radiusMultiplier = BlastPhysicsConfig.BLAST_RADIUS_MULTIPLIER.getAsDouble();
        final double reach = power * radiusMultiplier;
        if (!Double.isFinite(reach) || reach <= 0.0D) {
            return;
        }

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final Vec3 center = explosion.center();
        // This cube, reaching out the full reach on every side of the centre, is only a coarse
        // filter; the model does the exact nearest-point distance test.
        final BoundingBox3d blastBounds = new BoundingBox3d(
            center.x - reach, center.y - reach, center.z - reach,
            center.x + reach, center.y + reach, center.z + reach
        );
        final Vector3d worldExplosionPosition = new Vector3d(center.x, center.y, center.z);
        for (final ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && subLevel.boundingBox().intersects(blastBounds)) {
                // Catching errors per craft keeps one failing sub-level from aborting impulses for
                // the rest of the loop.
                try {
                    applyBlastImpulse(subLevel, worldExplosionPosition, power, radiusMultiplier);
                } catch (RuntimeException exception) {
                    AeronauticsBlastPhysics.LOGGER.warn(
                        "Unable to apply explosion impulse to Sable craft {}",
                        subLevel.getUniqueId(),
                        exception
                    );
                }
            }
        }
    }

    private static void applyBlastImpulse(
        final ServerSubLevel subLevel,
        final Vector3d worldExplosionPosition,
        final double power,
        final double radiusMultiplier
    ) {
        final BoundingBox3ic plotBounds = subLevel.getPlot().getBoundingBox();
        // A craft without plot bounds has no box to hit, so it is skipped.
        if (plotBounds == null) {
            return;
        }
        final double mass = subLevel.getMassTracker().getMass();
        final Pose3d pose = subLevel.logicalPose();
        // The inverse pose maps the world position into the craft's frame, which lets the model
        // treat the rotated craft as an axis-aligned box.
        final Vector3d localExplosionPosition = pose.transformPositionInverse(worldExplosionPosition, new Vector3d());
        final Vector3d localCenterOfMass = new Vector3d(subLevel.getMassTracker().getCenterOfMass());
        // Inclusive integer bounds are unit block cells. Use their conservative spatial extent.
        final BlastImpulseModel.LocalBounds localBounds = new BlastImpulseModel.LocalBounds(
            plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
            plotBounds.maxX() + 1.0D, plotBounds.maxY() + 1.0D, plotBounds.maxZ() + 1.0D
        );

        final BlastImpulseModel.BlastImpulse blastImpulse = BlastImpulseModel.calculate(
            localExplosionPosition,
            localBounds,
            localCenterOfMass,
            mass,
            power,
            radiusMultiplier,
            BlastPhysicsConfig.IMPULSE_PER_POWER_BLOCK.getAsDouble(),
            BlastPhysicsConfig.MAXIMUM_EFFECTIVE_AREA.getAsDouble(),
            BlastPhysicsConfig.MAXIMUM_VELOCITY_CHANGE.getAsDouble()
        );
        // A null result covers every rejected case in the model, so nothing is applied.
        if (blastImpulse == null) {
            return;
        }
        // A missing or invalid rigid-body handle skips the push without logging.
        final RigidBodyHandle body = RigidBodyHandle.of(subLevel);
        if (body != null && body.isValid()) {
            // An off-center impulse also spins the craft; torque is not capped separately.
            body.applyImpulseAtPoint(blastImpulse.applicationPoint(), blastImpulse.impulse());
        }
    }
}
