/*
 * Classifies what a view can lock onto by forwarding every query to one swappable Provider, which
 * defaults to an instance that uses the vanilla lookups. A caller that acquires a target typically
 * starts at acquire, which merges targets from sampled raycast hits with targets found inside a
 * cone built from the view pose. Later calls to resolve turn a stored Reference back into a live
 * target. The provider is the only shared state: register sets it once under a lock, and it is
 * volatile so every static query reads the latest registration.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Target classification that delegates to a registered provider, falling back to the vanilla implementation. */
public final class ViewTrackingTargets {
    /**
     * Block tag key in the gadgetsngizmos namespace, built once so any code that checks blocks
     * against it uses the same key instance.
     */
    public static final TagKey<Block> IGNORED_BLOCKS = TagKey.create(
        Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_tracking_ignored")
    );

    /**
     * Radius and half-angle in the units ViewAcquisitionCone expects, passed unchanged for every
     * cone that acquire builds.
     */
    public static final double ACQUISITION_RADIUS = 1.5;
    public static final double ACQUISITION_HALF_ANGLE = 15.0;
    private static final int MAX_CONE_CANDIDATES = 32;

    /** Provider boundary; every default delegates to the vanilla lookups. */
    public interface Provider {
        /**
         * With no override, nothing counts as trackable, even though the other defaults delegate
         * to the vanilla lookups.
         */
        default boolean isTrackable(Object body) {
            return false;
        }

        default List<ViewTargetLock.Target<Reference>> coneHits(
            Level level,
            ViewAcquisitionCone cone,
            ViewRaycast.Filter filter,
            ViewReference requester
        ) {
            return VanillaViewTrackingTargets.coneHits(level, cone, filter, requester);
        }

        default List<ViewTargetLock.Target<Reference>> hits(
            Level level,
            List<ViewRaycast.Result> hits,
            ViewRaycast.Filter filter,
            UUID requesterSubLevelId
        ) {
            return VanillaViewTrackingTargets.hits(level, hits, filter, requesterSubLevelId);
        }

        default ViewTargetLock.Target<Reference> resolve(
            Level level,
            Reference reference,
            ViewRaycast.Filter filter,
            UUID requesterSubLevelId
        ) {
            return VanillaViewTrackingTargets.resolve(level, reference, filter, requesterSubLevelId);
        }
    }

    /**
     * Anonymous instance that keeps every default; register compares against this exact reference
     * to tell whether a real provider has been installed.
     */
    private static final Provider VANILLA = new Provider() {};
    private static volatile Provider provider = VANILLA;

    /** Registers the provider; registering a different one after a non-vanilla provider is set fails. */
    public static synchronized void register(Provider provider) {
        Objects.requireNonNull(provider, "provider");
        // Replacing the vanilla default with any provider is allowed once; after that only the
        // same instance passes this check.
        if (ViewTrackingTargets.provider != VANILLA && ViewTrackingTargets.provider != provider) {
            throw new IllegalStateException("A view tracking provider is already registered");
        }
        ViewTrackingTargets.provider = provider;
    }

    private ViewTrackingTargets() {
    }

    /** Whether the provider can resolve this body as a target. */
    public static boolean isTrackable(@Nullable Object body) {
        return provider.isTrackable(body);
    }

    /** Acquires targets from the sampled raycast hits plus any found inside the acquisition cone. */
    public static List<ViewTargetLock.Target<Reference>> acquire(
        Level level,
        ViewPose pose,
        double maxDistance,
        ViewRaycast.Filter filter,
        @Nullable ViewReference requester,
        List<ViewRaycast.Result> samples
    ) {
        // A null requester means no sub-level is excluded from the raycast hits, and the cone
        // query receives the null requester unchanged.
        UUID requesterSubLevelId = requester == null ? null : requester.subLevelId();
        List<ViewTargetLock.Target<Reference>> acquired = new ArrayList<>(
            hits(level, samples, filter, requesterSubLevelId)
        );
        // A non-finite distance becomes 0 and a finite one is clamped into 0 to 1024, so a
        // maxDistance of 5000 builds a cone 1024 long and NaN builds a zero-length cone.
        double distance = Double.isFinite(maxDistance) ? Math.clamp(maxDistance, 0.0, 1024.0) : 0.0;
        acquired.addAll(coneHits(
            level,
            new ViewAcquisitionCone(pose.position(), pose.forward(), distance, ACQUISITION_RADIUS, ACQUISITION_HALF_ANGLE),
            filter,
            requester
        ));
        // The result keeps raycast targets first and cone targets after them, and it is an
        // unmodifiable copy, which List.copyOf rejects if any element is null.
        return List.copyOf(acquired);
    }

    /** Finds trackable targets inside the given acquisition cone. */
    public static List<ViewTargetLock.Target<Reference>> coneHits(
        Level level,
        ViewAcquisitionCone cone,
        ViewRaycast.Filter filter,
        @Nullable ViewReference requester
    ) {
        return provider.coneHits(level, cone, filter, requester);
    }

    private static void addCandidate(
        List<Candidate> candidates,
        ViewAcquisitionCone cone,
        ViewTargetLock.Target<Reference> target
    ) {
        Vec3 representative = cone.point(target.bounds());
        if (representative != null) candidates.add(new Candidate(target, representative));
    }

    private static List<Vec3> probePoints(Candidate candidate) {
        List<Vec3> points = new ArrayList<>();
        points.add(candidate.point());
        AABB bounds = candidate.target().bounds();
        Vec3 center = bounds.getCenter();
        points.add(center);
        if (candidate.target().key().playerId() != null) {
            points.add(new Vec3(center.x, bounds.maxY - bounds.getYsize() * 0.15, center.z));
        } else {
            for (int i = 0; i < 8; i++) {
                Vec3 corner = new Vec3(
                    (i & 1) == 0 ? bounds.minX : bounds.maxX,
                    (i & 2) == 0 ? bounds.minY : bounds.maxY,
                    (i & 4) == 0 ? bounds.minZ : bounds.maxZ
                );
                points.add(center.lerp(corner, 0.85));
            }
        }
        return points;
    }

    private record Candidate(ViewTargetLock.Target<Reference> target, Vec3 point) {
    }

    /** Converts sampled raycast hits into lock targets, excluding the given sub-level. */
    public static List<ViewTargetLock.Target<Reference>> hits(
        Level level,
        List<ViewRaycast.Result> hits,
        ViewRaycast.Filter filter,
        @Nullable UUID requesterSubLevelId
    ) {
        return provider.hits(level, hits, filter, requesterSubLevelId);
    }

    /** Resolves a previously acquired target if the provider still recognizes it. */
    public static @Nullable ViewTargetLock.Target<Reference> resolve(
        Level level,
        Reference reference,
        ViewRaycast.Filter filter,
        @Nullable UUID requesterSubLevelId
    ) {
        // Goes through the current provider, so if a different provider was registered after
        // acquisition, it decides whether an old Reference still resolves.
        return provider.resolve(level, reference, filter, requesterSubLevelId);
    }

    /** Target key; the block position is stored immutable. */
    public record Reference(@Nullable UUID playerId, @Nullable UUID bodyId, @Nullable BlockPos blockPos) {
        public Reference {
            // Storing the immutable copy means a mutable position passed in and changed later
            // cannot alter this key or its equality.
            if (blockPos != null) blockPos = blockPos.immutable();
        }
    }
}
