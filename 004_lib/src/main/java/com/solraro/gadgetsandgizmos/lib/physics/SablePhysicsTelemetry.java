/*
 * Builds per-tick telemetry for a server sub-level. sample loads the sub-level and returns a
 * snapshot cached for the current game tick, or runs collect and caches its result. collect reads
 * mass, pose and velocities, gets a force list from diagramForces, and sums that list into local
 * and world force and torque totals. diagramForces merges recorded queued forces, forces reported
 * by ForceTelemetryProvider block entities through additionalForces, and a gravity sample at the
 * center of mass. The records copy every mutable vector on the way in and out, so a cached
 * snapshot shared by several callers cannot be altered.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SablePhysicsTelemetry {

    /**
     * Holds one entry per sub-level: the last snapshot and the tick it was taken on. Weak keys let
     * an entry go once nothing else references the sub-level.
     */
    private static final Map<ServerSubLevel, CachedSnapshot> SNAPSHOT_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private SablePhysicsTelemetry() {}

    /**
     * Never returns null: missing input, a sub-level that cannot be loaded as a live
     * ServerSubLevel, or a failed collection all produce an unavailable snapshot carrying the
     * requested id.
     */
    public static Snapshot sample(final Level level, @Nullable final UUID subLevelId) {
        if (level == null || subLevelId == null)
            return Snapshot.unavailable(subLevelId);

        // The result is typed as Object, so the pattern match below also rejects null and any
        // other type.
        final Object subLevel = SubLevelBlockEntityCollector.ensureSubLevelLoaded(level, subLevelId);
        if (!(subLevel instanceof final ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved())
            return Snapshot.unavailable(subLevelId);

        final long gameTime = serverSubLevel.getLevel().getGameTime();
        final CachedSnapshot cached = SNAPSHOT_CACHE.get(serverSubLevel);
        // A hit requires the exact same game time, so calls within one tick get the same snapshot
        // object, and a new tick always recollects.
        if (cached != null && cached.gameTime() == gameTime)
            return cached.snapshot();

        Snapshot snapshot;
        try {
            snapshot = collect(serverSubLevel);
        } catch (final RuntimeException ignored) {
            snapshot = Snapshot.unavailable(subLevelId);
        }
        // A failed collection is cached too, so it is not retried until the game time changes.
        SNAPSHOT_CACHE.put(serverSubLevel, new CachedSnapshot(gameTime, snapshot));
        return snapshot;
    }

    public static double airPressure(@Nullable final Level level, @Nullable final Vector3dc position) {
        if (level == null || position == null || !position.isFinite())
            return 0.0D;
        // A NaN or infinite reading becomes 0 through finite, and negative values are then clamped
        // to 0.
        return Math.max(0.0D, finite(DimensionPhysicsData.getAirPressure(level, position)));
    }

    public static double dimensionPressure(@Nullable final Level level) {
        if (level == null)
            return 0.0D;

        final DimensionPhysicsData physicsData = DimensionPhysicsData.of(level);
        // Falls back from the dimension's own base pressure to the default data's, then to 1.0
        // when neither defines one.
        final double basePressure = physicsData.basePressure().orElseGet(() -> DimensionPhysicsData.getDefault(level).basePressure().orElse(1.0D));
        return Math.max(0.0D, finite(basePressure));
    }

    /**
     * Polls every block entity in the sub-level that implements ForceTelemetryProvider and groups
     * the valid forces by ForceGroup, in first-seen order. The returned map and each list are
     * immutable copies. The points and forces are passed on as given, without any time-step
     * scaling.
     */
    public static Map<ForceGroup, List<QueuedForceGroup.PointForce>> additionalForces(@Nullable final ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved())
            return Map.of();

        final Map<ForceGroup, List<QueuedForceGroup.PointForce>> additionalForces = new LinkedHashMap<>();
        for (final BlockEntity blockEntity : SubLevelBlockEntityCollector.getBlockEntities(
                subLevel,
                candidate -> candidate instanceof ForceTelemetryProvider
        )) {
            final List<ForceTelemetryProvider.Force> forces;
            try {
                forces = ((ForceTelemetryProvider) blockEntity).forceTelemetry();
            } catch (final RuntimeException | LinkageError ignored) {
                continue;
            }
            if (forces == null)
                continue;

            for (final ForceTelemetryProvider.Force requestedForce : forces) {
                if (requestedForce == null || requestedForce.group() == null || requestedForce.point() == null || requestedForce.force() == null)
                    continue;

                final Vector3d point = new Vector3d(requestedForce.point().x, requestedForce.point().y, requestedForce.point().z);
                final Vector3d force = new Vector3d(requestedForce.force().x, requestedForce.force().y, requestedForce.force().z);
                // Drops non-finite values and any force whose squared length is at most 1e-12,
                // which is a magnitude of about 1e-6 or less.
                if (!point.isFinite() || !force.isFinite() || force.lengthSquared() <= 1.0E-12D)
                    continue;

                additionalForces.computeIfAbsent(requestedForce.group(), ignored -> new ArrayList<>())
                        .add(new QueuedForceGroup.PointForce(point, force));
            }
        }

        // Each list is frozen before the map itself is copied.
        additionalForces.replaceAll((group, entries) -> List.copyOf(entries));
        return Map.copyOf(additionalForces);
    }

    private static Snapshot collect(final ServerSubLevel subLevel) {
        // Switched on during every collection, before diagramForces reads the recorded point
        // forces from the queued groups.
        subLevel.enableIndividualQueuedForcesTracking(true);

        final MassData mass = subLevel.getMassTracker();
        // A missing mass tracker gives zero mass and inverse mass, an identity inertia tensor and
        // a zero center of mass; non-finite mass values also become 0.
        final double massValue = mass == null ? 0.0D : finite(mass.getMass());
        final double inverseMass = mass == null ? 0.0D : finite(mass.getInverseMass());
        final Matrix3d inertia = copy(mass == null ? null : mass.getInertiaTensor());
        final Vector3d localCenterOfMass = copy(mass == null ? null : mass.getCenterOfMass());

        final Pose3dc pose = subLevel.logicalPose();
        final Vector3d position = copy(pose == null ? null : pose.position());
        final Quaterniond orientation = copy(pose == null ? null : pose.orientation());
        // Without a pose, world values fall back to the local ones unchanged.
        final Vector3d worldCenterOfMass = pose == null
                ? new Vector3d(localCenterOfMass)
                : pose.transformPosition(localCenterOfMass, new Vector3d());

        final Vector3d linearVelocity = new Vector3d();
        final Vector3d angularVelocity = new Vector3d();
        try {
            final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
            if (handle != null && handle.isValid()) {
                handle.getLinearVelocity(linearVelocity);
                handle.getAngularVelocity(angularVelocity);
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // Both velocities are reset because one may already have been written before the other
            // call threw.
            linearVelocity.zero();
            angularVelocity.zero();
        }

        List<ForceSample> forces;
        try {
            // A failure while building the force list leaves an empty list, so the totals below
            // come out as zero.
            forces = diagramForces(subLevel, pose);
        } catch (final RuntimeException | LinkageError ignored) {
            forces = List.of();
        }
        final Vector3d totalForce = new Vector3d();
        final Vector3d totalTorque = new Vector3d();
        for (final ForceSample force : forces) {
            totalForce.add(force.force());
            // Torque is taken about the local center of mass. For example, force (0,0,1) at a
            // point 1 block along +x from it gives (1,0,0)×(0,0,1) = (0,-1,0).
            final Vector3d lever = new Vector3d(force.point()).sub(localCenterOfMass);
            totalTorque.add(lever.cross(force.force()));
        }
        // Totals are summed in the body frame, then rotated into world space by the pose's normal
        // transform, which applies no translation.
        final Vector3d worldTotalForce = pose == null ? new Vector3d(totalForce) : pose.transformNormal(totalForce, new Vector3d());
        final Vector3d worldTotalTorque = pose == null ? new Vector3d(totalTorque) : pose.transformNormal(totalTorque, new Vector3d());

        final String name = subLevel.getName();
        return new Snapshot(
                true,
                subLevel.getUniqueId(),
                name == null ? "" : name,
                massValue,
                inverseMass,
                inertia,
                localCenterOfMass,
                worldCenterOfMass,
                position,
                orientation,
                linearVelocity,
                angularVelocity,
                totalForce,
                worldTotalForce,
                totalTorque,
                worldTotalTorque,
                List.copyOf(forces)
        );
    }

    private static List<ForceSample> diagramForces(final ServerSubLevel subLevel, @Nullable final Pose3dc pose) {
        final Map<ForceGroup, List<QueuedForceGroup.PointForce>> combinedForces = new LinkedHashMap<>();

        final SubLevelPhysicsSystem physicsSystem = SubLevelPhysicsSystem.get(subLevel.getLevel());
        // One 0.05-second tick is divided by the substep count, with a minimum of 1. For example,
        // 4 substeps give 0.0125 s, so recorded queued forces are multiplied by 80; with no
        // physics system the step is the full tick, which gives a factor of 20.
        final double physicsDt = physicsSystem == null ? 0.05D : 0.05D / Math.max(1, physicsSystem.getConfig().substepsPerTick);
        final Map<ForceGroup, QueuedForceGroup> queuedForces = subLevel.getQueuedForceGroups();
        if (queuedForces != null) {
            queuedForces.forEach((group, queuedForce) -> {
                if (group == null || queuedForce == null || queuedForce.getRecordedPointForces() == null)
                    return;

                // The recorded list is copied so that later changes to the queued group do not
                // reach the samples.
                final List<QueuedForceGroup.PointForce> forces = new ArrayList<>(queuedForce.getRecordedPointForces());
                combinedForces.put(group, forces);
            });
        }
        // Recorded queued forces are scaled by the inverse physics step; provider forces are used as given.
        final List<ForceSample> samples = new ArrayList<>(convertForces(combinedForces, pose, 1.0D / physicsDt));
        // Provider forces come after the queued ones, and a group present in both produces
        // separate samples rather than a merged one.
        samples.addAll(convertForces(additionalForces(subLevel), pose, 1.0D));

        final MassData mass = subLevel.getMassTracker();
        final ForceGroup gravityGroup = ForceGroups.GRAVITY.get();
        // Added only when mass, pose and the registered gravity group all exist. World gravity is
        // rotated into the body frame and multiplied by mass, then applied at the local center of
        // mass, with no time-step scaling.
        if (mass != null && pose != null && gravityGroup != null) {
            final Vector3d point = copy(mass.getCenterOfMass());
            final Vector3dc gravity = DimensionPhysicsData.getGravity(subLevel.getLevel());
            final Vector3d localGravityForce = pose.transformNormalInverse(gravity, new Vector3d()).mul(finite(mass.getMass()));
            final ResourceLocation gravityId = ForceGroups.REGISTRY.getKey(gravityGroup);
            samples.add(new ForceSample(
                    gravityId == null ? "" : gravityId.toString(),
                    gravityGroup.name().getString(),
                    gravityGroup.color(),
                    point,
                    localGravityForce,
                    pose.transformPosition(point, new Vector3d()),
                    pose.transformNormal(localGravityForce, new Vector3d())
            ));
        }
        return List.copyOf(samples);
    }

    /**
     * Flattens grouped point forces into ForceSamples. Each force is multiplied by forceScale, its
     * local point and force are kept, and world values are derived through the pose. Output order
     * follows the map's iteration order.
     */
    private static List<ForceSample> convertForces(
            final Map<ForceGroup, List<QueuedForceGroup.PointForce>> groupedForces,
            @Nullable final Pose3dc pose,
            final double forceScale
    ) {
        if (groupedForces == null || groupedForces.isEmpty())
            return List.of();

        final List<ForceSample> samples = new ArrayList<>();
        for (final Map.Entry<ForceGroup, List<QueuedForceGroup.PointForce>> entry : groupedForces.entrySet()) {
            final ForceGroup group = entry.getKey();
            if (group == null || entry.getValue() == null)
                continue;

            final ResourceLocation groupId = ForceGroups.REGISTRY.getKey(group);
            final String registryName = groupId == null ? "" : groupId.toString();
            // A group without a display name is labelled with its registry id, which is itself
            // empty when the group is unregistered.
            final String name = group.name() == null ? registryName : group.name().getString();
            for (final QueuedForceGroup.PointForce force : entry.getValue()) {
                if (force == null || force.point() == null || force.force() == null)
                    continue;

                // Copying before scaling leaves the source PointForce vectors unchanged.
                final Vector3d pointSuper = copy(force.point());
                final Vector3d forceSuper = copy(force.force()).mul(forceScale);
                final Vector3d worldPoint = pose == null ? new Vector3d(pointSuper) : pose.transformPosition(pointSuper, new Vector3d());
                final Vector3d worldForce = pose == null ? new Vector3d(forceSuper) : pose.transformNormal(forceSuper, new Vector3d());
                samples.add(new ForceSample(registryName, name, group.color(), pointSuper, forceSuper, worldPoint, worldForce));
            }
        }
        return samples;
    }

    /**
     * These copy helpers turn null into a fresh zero vector, identity quaternion or identity
     * matrix, so later arithmetic never sees null.
     */
    private static Vector3d copy(@Nullable final Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static Quaterniond copy(@Nullable final Quaterniondc value) {
        return value == null ? new Quaterniond() : new Quaterniond(value);
    }

    private static Matrix3d copy(@Nullable final Matrix3dc value) {
        return value == null ? new Matrix3d() : new Matrix3d(value);
    }

    /**
     * Maps NaN and both infinities to 0 and passes every finite value through.
     */
    private static double finite(final double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * A point-in-time view of one sub-level; available is false only for placeholders from
     * unavailable. Local values are in plot space, and the world values are derived through the
     * logical pose at collection time.
     */
    public record Snapshot(
            boolean available,
            @Nullable UUID subLevelId,
            String subLevelName,
            double mass,
            double inverseMass,
            Matrix3d inertiaTensor,
            Vector3d centerOfMass,
            Vector3d worldCenterOfMass,
            Vector3d position,
            Quaterniond orientation,
            Vector3d linearVelocity,
            Vector3d angularVelocity,
            Vector3d totalForce,
            Vector3d worldTotalForce,
            Vector3d totalTorque,
            Vector3d worldTotalTorque,
            List<ForceSample> forces
    ) {
        /**
         * Every mutable component is copied on the way in, and the accessors below copy on the way
         * out, so neither the builder nor any caller can alter a cached snapshot.
         */
        public Snapshot {
            inertiaTensor = new Matrix3d(inertiaTensor);
            orientation = new Quaterniond(orientation);
            forces = List.copyOf(forces);
            centerOfMass = new Vector3d(centerOfMass);
            worldCenterOfMass = new Vector3d(worldCenterOfMass);
            position = new Vector3d(position);
            linearVelocity = new Vector3d(linearVelocity);
            angularVelocity = new Vector3d(angularVelocity);
            totalForce = new Vector3d(totalForce);
            worldTotalForce = new Vector3d(worldTotalForce);
            totalTorque = new Vector3d(totalTorque);
            worldTotalTorque = new Vector3d(worldTotalTorque);
        }

        @Override
        public Matrix3d inertiaTensor() {
            return new Matrix3d(inertiaTensor);
        }

        @Override
        public Quaterniond orientation() {
            return new Quaterniond(orientation);
        }

        @Override
        public Vector3d centerOfMass() {
            return new Vector3d(centerOfMass);
        }

        @Override
        public Vector3d worldCenterOfMass() {
            return new Vector3d(worldCenterOfMass);
        }

        @Override
        public Vector3d position() {
            return new Vector3d(position);
        }

        @Override
        public Vector3d linearVelocity() {
            return new Vector3d(linearVelocity);
        }

        @Override
        public Vector3d angularVelocity() {
            return new Vector3d(angularVelocity);
        }

        @Override
        public Vector3d totalForce() {
            return new Vector3d(totalForce);
        }

        @Override
        public Vector3d worldTotalForce() {
            return new Vector3d(worldTotalForce);
        }

        @Override
        public Vector3d totalTorque() {
            return new Vector3d(totalTorque);
        }

        @Override
        public Vector3d worldTotalTorque() {
            return new Vector3d(worldTotalTorque);
        }

        /**
         * The placeholder has zero mass and vectors, identity orientation and inertia tensor, an
         * empty name and no forces, and keeps the requested id, which may be null.
         */
        public static Snapshot unavailable(@Nullable final UUID subLevelId) {
            return new Snapshot(
                    false,
                    subLevelId,
                    "",
                    0.0D,
                    0.0D,
                    new Matrix3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Quaterniond(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    List.of()
            );
        }

        @Override
        @Nullable
        public UUID subLevelId() {
            return subLevelId;
        }
    }

    /**
     * One force in both the body's local frame and world space. groupId is the registry key string
     * or empty, and color is taken from the group as-is.
     */
    public record ForceSample(
            String groupId,
            String groupName,
            int color,
            Vector3d point,
            Vector3d force,
            Vector3d worldPoint,
            Vector3d worldForce
    ) {
        /**
         * Same copy-in, copy-out rule as Snapshot, so samples inside a cached snapshot stay
         * unchanged.
         */
        public ForceSample {
            point = new Vector3d(point);
            force = new Vector3d(force);
            worldPoint = new Vector3d(worldPoint);
            worldForce = new Vector3d(worldForce);
        }

        @Override
        public Vector3d point() {
            return new Vector3d(point);
        }

        @Override
        public Vector3d force() {
            return new Vector3d(force);
        }

        @Override
        public Vector3d worldPoint() {
            return new Vector3d(worldPoint);
        }

        @Override
        public Vector3d worldForce() {
            return new Vector3d(worldForce);
        }
    }

    /**
     * Pairs a snapshot with the game time it was collected on; sample compares that time for an
     * exact match.
     */
    private record CachedSnapshot(long gameTime, Snapshot snapshot) {}
}
