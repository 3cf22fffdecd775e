/*
 * Works out, for each entity, which sublevel body it is standing against and which body-local
 * direction counts as up, then turns that into a world tilt quaternion for movement, eye position,
 * collision and rendering. On the server, tick calls resolve. Resolve first asks
 * SubLevelGravityEmitters for a published frame that any entity can take. Only for players does it
 * then fall back to the first enabled registered provider, testing candidate bodies for contact,
 * and it stores the result through the Access interface the entity implements. Both sides then
 * compute orientation from the body's interpolated pose, optionally eased by an
 * OrientationTransition, and cache it so the next tick can move grounded velocity onto the rotated
 * up axis. Non-player entities are ticked by an event listener added once, while entityTick skips
 * players, which reach tick only through tick(Player).
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.geometry.OrientationTransition;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Per-entity gravity orientation on sublevels.
 *
 * <p>Entities near or on a sublevel are resolved into a body-local gravity frame. Registered
 * providers apply to players; emitters publish short-lived frames that apply to any entity.
 *
 * <p>The frame is resolved only on the server; the tilt is recomputed from the body's pose.
 */
public final class SubLevelGravityApi {

    public static final int TRANSITION_TICKS = 8;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Ordered by registration; that order decides which enabled provider resolve uses. It is
     * changed only under the class lock.
     */
    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();
    /**
     * Immutable snapshot rebuilt after every register or unregister, so resolve can iterate it
     * without the lock; volatile makes the new list visible to ticking threads.
     */
    private static volatile List<Provider> providers = List.of();
    /**
     * Read and written only inside synchronized installEntityTicks, so the listener is added at
     * most once.
     */
    private static boolean entityTicksInstalled;

    private SubLevelGravityApi() {
    }

    /** Register a player gravity provider that accepts every candidate sublevel. */
    public static synchronized void register(ResourceLocation id, Predicate<Player> enabled, Function<SubLevel, @Nullable Vec3> localUp) {
        // The default accepts predicate takes every candidate body.
        register(id, enabled, localUp, (player, body) -> true);
    }

    /**
     * @param accepts rejects candidate floors before their {@code localUp} is evaluated.
     */
    public static synchronized void register(
            ResourceLocation id,
            Predicate<Player> enabled,
            Function<SubLevel, @Nullable Vec3> localUp,
            BiPredicate<Player, SubLevel> accepts
    ) {
        // Runs before validation, so even a rejected duplicate registration leaves the single
        // entity-tick listener in place.
        installEntityTicks();
        Objects.requireNonNull(id, "id");
        // A duplicate id throws instead of replacing the provider; unregister first, and the new
        // entry then goes to the end of the provider order.
        if (PROVIDERS.containsKey(id)) throw new IllegalStateException("Gravity provider already registered: " + id);
        PROVIDERS.put(id, new Provider(Objects.requireNonNull(enabled), Objects.requireNonNull(localUp), Objects.requireNonNull(accepts)));
        providers = List.copyOf(PROVIDERS.values());
    }

    /**
     * Removing an unknown id changes nothing but still rebuilds the snapshot.
     */
    public static synchronized void unregister(ResourceLocation id) {
        PROVIDERS.remove(id);
        providers = List.copyOf(PROVIDERS.values());
    }

    /**
     * Package-private so SubLevelGravityEmitters.publish can install the listener too.
     */
    static synchronized void installEntityTicks() {
        if (entityTicksInstalled) return;
        entityTicksInstalled = true;
        NeoForge.EVENT_BUS.addListener(SubLevelGravityApi::entityTick);
    }

    private static void entityTick(EntityTickEvent.Pre event) {
        // Players are left out here and must be ticked through tick(Player).
        if (!(event.getEntity() instanceof Player)) tick(event.getEntity());
    }

    /** Gravity frame: which body and which body-local direction is "up" for the entity. */
    public record Frame(UUID subLevelId, Vec3 localUp) {

        /**
         * Null ids and null, zero or non-finite up vectors are rejected, and the stored up is
         * always unit length, so equality compares directions: ids equal with up (0,2,0) and
         * (0,1,0) give equal frames.
         */
        public Frame {
            Objects.requireNonNull(subLevelId, "subLevelId");
            if (!valid(localUp)) throw new IllegalArgumentException("Gravity up must be a finite nonzero direction");
            localUp = localUp.normalize();
        }

    }

    /** Owns the frame and cached orientation for one entity. */
    public interface Access {

        /**
         * Null means standard world gravity.
         */
        @Nullable
        Frame gravityFrame();

        /**
         * On the server, tick writes this only when the resolved frame differs from the stored
         * one.
         */
        void gravityFrame(@Nullable Frame frame);

        /**
         * Tick overwrites the returned quaternion in place with set, so the implementation has to
         * hand back the same instance on every call for the cache to persist.
         */
        Quaterniond lastGravityOrientation();

        /** Tilt easing; null leaves the orientation snapped. */
        @Nullable
        default OrientationTransition gravityTransition() {
            return null;
        }

    }

    public static void tick(Player player) {
        tick((Entity) player);
    }

    /** Server resolves the frame; both sides update the cached orientation. */
    public static void tick(Entity player) {
        // Entities that do not implement Access are ignored entirely.
        if (!(player instanceof Access access)) return;
        // Captured before resolving so the velocity carry below can tell whether the frame stayed
        // the same this tick.
        var prev = access.gravityFrame();
        // Only the server resolves; a client keeps whatever frame its Access holds.
        if (!player.level().isClientSide) {
            var next = resolve(player);
            // Objects.equals covers null on either side, and because records compare id and
            // normalized up, re-resolving the same body and direction leaves fall distance alone.
            if (!Objects.equals(prev, next)) {
                access.gravityFrame(next);
                // a fall accumulated under the old frame's vertical -- discard it
                player.resetFallDistance();
            }
        }

        // A partialTick of 1.0 samples the body's logical pose. A null result leaves the cached
        // orientation untouched.
        var cur = orientation(player, 1.0F);
        if (cur != null) {
            var body = SableLevelApi.tracking(player);
            // Grounded on the same tracked body: carry the into-floor velocity over to the new up axis.
            if (prev != null && prev.equals(access.gravityFrame()) && player.onGround()
                    && body != null && body.getUniqueId().equals(prev.subLevelId())) {
                // The carry runs only when the frame is unchanged, the entity is grounded, and it
                // tracks the framed body; it rotates the into-floor speed from the cached
                // orientation onto the current one.
                player.setDeltaMovement(supportVelocity(
                        player.getDeltaMovement(), access.lastGravityOrientation(), cur
                ));
            }
            // Updated after the carry so that the next tick measures rotation from this
            // orientation.
            access.lastGravityOrientation().set(cur);
        }
    }

    /**
     * Keep an existing support normal when the up axis rotates; separation momentum and lateral
     * velocity are left untouched.
     */
    public static Vec3 supportVelocity(Vec3 velocity, Quaterniondc prev, Quaterniondc next) {
        var oldUp = rotate(prev, UP, false);
        var newUp = rotate(next, UP, false);
        // Clamped to zero or below, so only velocity into the old floor moves. For example,
        // velocity (0,-0.08,0) with old up (0,1,0) and new up (1,0,0) gives
        // (0,-0.08,0)+(1,-1,0)*(-0.08) = (-0.08,0,0); upward velocity is returned unchanged.
        var normal = Math.min(0.0, velocity.dot(oldUp));
        return velocity.add(newUp.subtract(oldUp).scale(normal));
    }

    /** Current frame-up orientation for an entity or null in standard gravity. */
    @Nullable
    public static Quaterniondc orientation(@Nullable Entity player, float partialTick) {
        // A null entity, null entity data or a non-Access entity means no tilt.
        if (player == null || player.getEntityData() == null || !(player instanceof Access access)) return null;
        var transition = access.gravityTransition();
        // Dead, spectating, riding or sleeping entities fall back to standard gravity, and the
        // transition is reset so the next activation starts fresh.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player instanceof LivingEntity living && living.isSleeping()) {
            if (transition != null) transition.reset();
            return null;
        }
        var frame = access.gravityFrame();
        Quaterniondc target = null;
        if (frame != null) {
            // A missing or removed body leaves target null, which the transition treats as a
            // return to standard gravity.
            var body = SableLevelApi.subLevel(player.level(), frame.subLevelId());
            if (body != null && !body.isRemoved()) {
                // Slerps between the body's previous and logical orientation; partialTick is
                // clamped to 0..1, and 1 gives the logical pose exactly.
                var logical = new Quaterniond(body.lastPose().orientation())
                        .slerp(body.logicalPose().orientation(), Math.clamp(partialTick, 0.0F, 1.0F));
                target = frameOrientation(logical, frame.localUp());
            }
        }
        if (transition == null) return target;
        // The transition gets the frame only when a target exists.
        transition.update(target == null ? null : frame, target, player.tickCount);
        var sampled = transition.sampleTick(player.tickCount, partialTick);
        // The eased result is passed back through frameOrientation with world up, which strips any
        // twist about the up axis that the easing may have added.
        return sampled == null ? null : frameOrientation(sampled, UP);
    }

    /** Shortest rotation from world up onto the body's local up, without a yaw component. */
    public static Quaterniond frameOrientation(Quaterniondc bodyPoseOrientation, Vec3 localUp) {
        // Throws on a null, zero or non-finite up, the same rule Frame enforces.
        if (!valid(localUp)) throw new IllegalArgumentException("Gravity up must be a finite nonzero direction");
        // The body-local up is rotated into world space. rotationTo then gives the minimal
        // rotation from world Y onto it, so the body's spin about its up axis never shows. For
        // example, an identity body with local up (0,0,1) yields 90 degrees about X.
        var up = bodyPoseOrientation.transform(new Vector3d(localUp.x, localUp.y, localUp.z).normalize());
        return new Quaterniond().rotationTo(0.0, 1.0, 0.0, up.x, up.y, up.z);
    }

    /** Signed heading change, in degrees, about the frame up from previous to next body orientation. */
    public static double headingChange(Quaterniondc prevBody, Quaterniondc nextBody, Vec3 localUp) {
        var prevFrame = frameOrientation(prevBody, localUp);
        var nextFrame = frameOrientation(nextBody, localUp);
        // Both frame quaternions map world Y onto the body's up at their pose, so this product
        // maps Y to Y. It is a pure rotation about Y holding the body's turn relative to its
        // frame.
        var delta = nextFrame.conjugate().mul(nextBody)
                .mul(new Quaterniond(prevBody).conjugate())
                .mul(prevFrame);
        // For a rotation about Y, the angle is 2*atan2(y,w). IEEEremainder wraps it into [-pi, pi]
        // before the negation. For example, a 90 degree turn about +Y gives y = w = sin 45
        // degrees, so the result is -90.
        return -Math.toDegrees(Math.IEEEremainder(2.0 * Math.atan2(delta.y, delta.w), Math.TAU));
    }

    /**
     * The standard overload runs first, which also advances the transition; its result is returned
     * whenever the frame, body or supplied pose is missing.
     */
    @Nullable
    public static Quaterniondc orientation(@Nullable Entity player, float partialTick, Function<SubLevel, Pose3dc> targetPose) {
        var fallback = orientation(player, partialTick);
        if (fallback == null) return null;
        // The cast holds because the first call returns non-null only for Access entities.
        var access = (Access) player;
        var frame = access.gravityFrame();
        if (frame == null) return fallback;
        var body = SableLevelApi.subLevel(player.level(), frame.subLevelId());
        if (body == null || body.isRemoved()) return fallback;
        var pose = targetPose.apply(body);
        if (pose == null) return fallback;
        var frameOrientation = frameOrientation(pose.orientation(), frame.localUp());
        var transition = access.gravityTransition();
        if (transition == null) return frameOrientation;
        // Uses the sampling overload that takes an explicit target, because the transition was
        // already updated in the first call.
        var sampled = transition.sampleTick(frameOrientation, player.tickCount, partialTick);
        return sampled == null ? null : frameOrientation(sampled, UP);
    }

    public static Vec3 eyePosition(Vec3 feet, Quaterniondc tilt, double eyeHeight) {
        // The eye sits eyeHeight along the tilted up axis from the feet, not straight above them.
        return feet.add(rotate(tilt, new Vec3(0.0, eyeHeight, 0.0), false));
    }

    /**
     * Feet position interpolated in the tracked body's local space, then moved through
     * {@code targetPose}.
     */
    public static Vec3 interpolatedFeetPosition(Entity player, float partialTick, Function<SubLevel, Pose3dc> targetPose) {
        var prev = new Vec3(player.xo, player.yo, player.zo);
        var next = player.position();
        var body = SableLevelApi.tracking(player);
        // Entities not tracking a live body, or with no pose from targetPose, get plain
        // world-space interpolation.
        if (body == null || body.isRemoved()) return prev.lerp(next, partialTick);
        var pose = targetPose.apply(body);
        if (pose == null) return prev.lerp(next, partialTick);
        // `last` and `logical` are the interpolation endpoints for this body tick.
        var localPrev = body.lastPose().transformPositionInverse(prev);
        var localNext = body.logicalPose().transformPositionInverse(next);
        var local = localPrev.lerp(localNext, partialTick);
        return pose.transformPosition(local);
    }

    /** Local-space eye offset minus the same offset rotated back through the tilt. */
    public static Vec3 renderPivotCorrection(Quaterniondc tilt, Vec3 localEye) {
        // The eye offset minus the same offset rotated back through the tilt.
        return localEye.subtract(rotate(tilt, localEye, true));
    }

    /** Pivot correction plus the inverse-tilted interpolated eye difference. */
    public static Vec3 renderPivotCorrection(Quaterniondc tilt, Vec3 localEye, Vec3 movedLocalPivot) {
        return renderPivotCorrection(tilt, localEye).add(rotate(tilt, movedLocalPivot, true));
    }

    /** Bounding-box center for feet, up direction and height. */
    public static Vec3 collisionCenter(Vec3 feet, Vec3 up, double height) {
        // Half the height along up from the feet; for example, feet (0,0,0), up (1,0,0) and height
        // 1.8 give (0.9,0,0).
        return feet.add(up.scale(height / 2.0));
    }

    /** Inverse of {@link #collisionCenter}. */
    public static Vec3 feetFromCollisionCenter(Vec3 center, Vec3 up, double height) {
        return center.subtract(up.scale(height / 2.0));
    }

    /** Raw position = feet anchor. */
    public static Vec3 feetPosition(Entity entity) {
        return entity.position();
    }

    /** World-space movement from local controls, rotated onto the given up direction. */
    public static Vec3 movementInput(Vec3 input, float speed, float yaw, Vec3 up) {
        double length2 = input.lengthSqr();
        // Inputs with squared length below 1e-7 produce no movement.
        if (length2 < 1.0e-7) return Vec3.ZERO;
        // Only inputs longer than 1 are normalized, so diagonal input is no faster than straight
        // input while partial analog input keeps its size.
        if (length2 > 1.0) input = input.normalize();
        input = input.scale(speed);
        var rad = Math.toRadians(yaw);
        // Rotates the horizontal input by yaw and passes y through. For example, input (0,0,1) at
        // yaw 90 gives (-1,0,0) times speed.
        var local = new Vec3(
                input.x * Math.cos(rad) - input.z * Math.sin(rad),
                input.y,
                input.z * Math.cos(rad) + input.x * Math.sin(rad)
        );
        // An identity body pose makes this the minimal rotation from world up onto up; an invalid
        // up throws.
        return rotate(frameOrientation(new Quaterniond(), up), local, false);
    }

    public static boolean isActive(Entity entity) {
        return orientation(entity, 1.0F) != null;
    }

    /** World vector -> entity frame-local vector. */
    public static Vec3 toLocal(Entity entity, Vec3 worldVec) {
        var q = orientation(entity, 1.0F);
        // No frame means the world vector is returned unchanged; otherwise the inverse tilt
        // applies.
        return q == null ? worldVec : rotate(q, worldVec, true);
    }

    public static Vec3 toWorld(Entity entity, Vec3 localVec) {
        var q = orientation(entity, 1.0F);
        return q == null ? localVec : rotate(q, localVec, false);
    }

    /** Frame gravity direction (world): -localY. */
    public static Vec3 down(Entity entity) {
        // Gives (0,-1,0) when no frame is active.
        return toWorld(entity, new Vec3(0.0, -1.0, 0.0));
    }

    @Nullable
    private static Frame resolve(Entity player) {
        // Uses the same exclusions as orientation, so the stored frame is cleared while the entity
        // is dead, spectating, riding or sleeping.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || player instanceof LivingEntity l && l.isSleeping()) {
            return null;
        }
        // Emitters outrank registered providers.
        var emitted = SubLevelGravityEmitters.resolve(player);
        if (emitted != null) return emitted;
        // The provider path applies only to players.
        if (!(player instanceof Player controllableFeet)) return null;
        Provider provider = null;
        // The first enabled provider in registration order is used alone; later providers are not
        // tried even if it finds no body.
        for (var candidate : providers) {
            if (candidate.enabled.test(controllableFeet)) {
                provider = candidate;
                break;
            }
        }
        if (provider == null) return null;

        var feet = feetPosition(controllableFeet);
        // Insertion order sets the priority and duplicates collapse. The tracked body comes first
        // when grounded, then the currently bound body, then bodies within a box from feet to eye
        // inflated by 3.5.
        var candidates = new LinkedHashSet<SubLevel>();
        var tracking = SableLevelApi.tracking(controllableFeet);
        // The tracked body counts whenever the player is on the ground.
        if (tracking != null && controllableFeet.onGround()) candidates.add(tracking);
        // Keep the already-bound body eligible.
        var bound = ((Access) controllableFeet).gravityFrame();
        if (bound != null) {
            var body = SableLevelApi.subLevel(controllableFeet.level(), bound.subLevelId());
            // The bound body stays a candidate even when far off, but it must still pass the
            // contact test below.
            if (body != null) candidates.add(body);
        }
        candidates.addAll(SableTransformApi.intersecting(
                controllableFeet.level(), new AABB(feet, controllableFeet.getEyePosition()).inflate(3.5)
        ));
        for (var body : candidates) {
            if (body.isRemoved() || body.getPlot() == null || !provider.accepts.test(controllableFeet, body)) continue;
            var configured = provider.localUp.apply(body);
            // A null, zero or non-finite configured up falls back to world up.
            var up = valid(configured) ? configured.normalize() : UP;
            // Standing on the tracked body passes at once. Other candidates need the eye or
            // mid-body inside the hull, or a supporting block within 3 blocks below the feet.
            if ((body != tracking || !controllableFeet.onGround())
                    && !SableSubLevelHullApi.contains(body, controllableFeet.getEyePosition())
                    && !SableSubLevelHullApi.contains(body, feet.lerp(controllableFeet.getEyePosition(), 0.5))
                    && !supported(controllableFeet, body, feet, up, 3.0)) continue;
            // The first candidate that passes wins.
            return new Frame(body.getUniqueId(), up);
        }
        return null;
    }

    /** Whether the player's current frame body has a supporting block within {@code maxGap} below the feet. */
    public static boolean hasSupport(Player player, Vec3 feet, double maxGap) {
        // Non-Access players and a gap that is non-finite, zero or negative always report no
        // support.
        if (!(player instanceof Access access) || !Double.isFinite(maxGap) || maxGap <= 0.0) return false;
        var frame = access.gravityFrame();
        if (frame == null) return false;
        var body = SableLevelApi.subLevel(player.level(), frame.subLevelId());
        return body != null && !body.isRemoved() && supported(player, body, feet, frame.localUp(), maxGap);
    }

    static boolean supported(Entity player, SubLevel body, Vec3 feet, Vec3 up, double maxGap) {
        // The ray is cast in the body's plot space. It starts 0.15 above the feet along up and
        // reaches at most 4 below; for example, maxGap 3 spans +0.15 to -3.
        var local = body.logicalPose().transformPositionInverse(feet);
        var start = local.add(up.scale(0.15));
        var end = local.subtract(up.scale(Math.min(maxGap, 4.0)));
        var level = body.getLevel();
        // If either end lies in an unloaded chunk, the result is false and no ray is cast.
        if (!level.hasChunkAt(BlockPos.containing(start)) || !level.hasChunkAt(BlockPos.containing(end))) {
            return false;
        }
        var hit = level.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        // The block hit must belong to this same body; blocks of other bodies sharing the level
        // don't count.
        return hit.getType() == HitResult.Type.BLOCK
                && SableLevelApi.containing(level, hit.getBlockPos()) == body;
    }

    private static Vec3 rotate(Quaterniondc q, Vec3 v, boolean inverse) {
        var out = new Vector3d(v.x, v.y, v.z);
        // transformInverse applies the reverse rotation, which toLocal and the render corrections
        // rely on.
        if (inverse) q.transformInverse(out);
        else q.transform(out);
        return new Vec3(out.x, out.y, out.z);
    }

    private static boolean valid(@Nullable Vec3 vector) {
        // The threshold means a length above 1e-6. The finite check on lengthSqr rejects huge
        // components whose square overflows to infinity.
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z)
                && Double.isFinite(vector.lengthSqr()) && vector.lengthSqr() > 1.0e-12;
    }

    /**
     * Holds the three callbacks of one registration.
     */
    private record Provider(Predicate<Player> enabled, Function<SubLevel, @Nullable Vec3> localUp, BiPredicate<Player, SubLevel> accepts) {

    }

}
