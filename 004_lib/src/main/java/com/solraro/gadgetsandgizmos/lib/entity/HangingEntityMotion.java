/*
 * Moves an entity so its feet track a point a fixed gap below a grip, where the grip may sit on a
 * block carried by a Sable sub-level. follow turns the grip into a feet target and skips targets
 * more than 8 blocks away. On the server, a player's target goes into SERVER_GRIPS and the chain
 * conveyor handler is refreshed. Velocity is changed only for server-side non-players, fake
 * players and the client's own player. isServerHeld reads the stored target back, and release
 * removes it.
 */
package com.solraro.gadgetsandgizmos.lib.entity;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.simibubi.create.content.kinetics.chainConveyor.ServerChainConveyorHandler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class HangingEntityMotion {
    /**
     * Weak keys let a player's entry go once the player is unreachable, and each server-side
     * follow replaces the entry.
     */
    private static final Map<Player, ServerGrip> SERVER_GRIPS = new WeakHashMap<>();

    /**
     * Keeps 70% of the current velocity and adds 30% of the error, so zero velocity with an error
     * of -1 in y gives -0.3.
     */
    public static Vec3 velocity(Vec3 current, Vec3 error) {
        return current.scale(0.7).add(error.scale(0.3));
    }

    public static Vec3 feetBelowGrip(Vec3 grip, double height, double gap) {
        return grip.add(0, -height - gap, 0);
    }

    public static Vec3 blockGrip(BlockEntity owner, Vec3 localGrip) {
        var body = SableLevelApi.containing(owner);
        return blockGrip(owner.getBlockPos(), body == null ? null : body.logicalPose(), localGrip);
    }

    /**
     * A null pose means positions are already in world space. All eight corners pass through the
     * pose, so a rotated block clamps against its true lowest point. For an unrotated block at y
     * 5, a grip at y 5.2 becomes y 5.
     */
    public static Vec3 blockGrip(BlockPos pos, Pose3dc pose, Vec3 localGrip) {
        var grip = pose == null ? localGrip : pose.transformPosition(localGrip);
        var bottom = Double.POSITIVE_INFINITY;
        for (var x = 0; x <= 1; x++) for (var y = 0; y <= 1; y++) for (var z = 0; z <= 1; z++) {
            var corner = new Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
            bottom = Math.min(bottom, (pose == null ? corner : pose.transformPosition(corner)).y);
        }
        // The grip is never higher than the lowest corner of the block.
        return new Vec3(grip.x, Math.min(grip.y, bottom), grip.z);
    }

    public static Vec3 worldFeet(Entity entity) {
        var feet = Sable.HELPER.getFeetPos(entity, 0);
        return SableTransformApi.toWorldPosition(SableLevelApi.containing(entity), new Vec3(feet.x(), feet.y(), feet.z()));
    }

    public static void follow(Entity entity, Vec3 worldGrip, double gap) {
        var target = feetBelowGrip(worldGrip, entity.getBoundingBox().getYsize(), gap);
        var feet = worldFeet(entity);
        var distance = target.distanceToSqr(feet);
        // 64 is a squared distance, so the cutoff is 8 blocks.
        if (!Double.isFinite(distance) || distance > 64) return; // Reject malformed or distant grips.
        entity.fallDistance = 0;
        // Server players only store their target and return, except fake players, which fall
        // through to the velocity update. Other entities move only on the server.
        if (entity instanceof Player player) {
            if (!entity.level().isClientSide) {
                SERVER_GRIPS.put(player, new ServerGrip(player.tickCount, new WeakReference<>(player.level()), target));
                keepAlive(player);
                if (!(player instanceof FakePlayer)) return;
            } else if (!player.isLocalPlayer()) {
                return;
            }
        } else if (entity.level().isClientSide) return;
        SubLevel body = SableLevelApi.containing(entity);
        var localTarget = SableTransformApi.toLocalPosition(body, target);
        var localFeet = SableTransformApi.toLocalPosition(body, feet);
        entity.setDeltaMovement(velocity(entity.getDeltaMovement(), localTarget.subtract(localFeet)));
    }

    public static void keepAlive(Player player) {
        if (player.level().isClientSide) return;
        player.fallDistance = 0;
        ServerChainConveyorHandler.handleTTLPacket(player);
    }

    public static boolean isHanging(Entity entity) {
        return entity instanceof Player && !entity.level().isClientSide && ServerChainConveyorHandler.hangingPlayers.containsKey(entity.getUUID());
    }

    public static boolean isServerHeld(Player player) {
        if (player.level().isClientSide) return false;
        var grip = SERVER_GRIPS.get(player);
        // A grip fails if the level differs or its reference was cleared, if tickCount went
        // backwards, or if it is over two ticks old; a grip recorded at tick 100 holds through
        // tick 102.
        if (grip == null || grip.level().get() != player.level() || player.tickCount < grip.tick() || player.tickCount - grip.tick() > 2) return false;
        return grip.target().distanceToSqr(worldFeet(player)) <= 64;
    }

    public static void release(Entity entity) {
        if (entity instanceof Player player && !entity.level().isClientSide) {
            SERVER_GRIPS.remove(player);
            ServerChainConveyorHandler.handleStopRidingPacket(player);
        }
    }

    /**
     * The level is held weakly so a grip does not keep it reachable.
     */
    private record ServerGrip(int tick, WeakReference<Level> level, Vec3 target) {}

    private HangingEntityMotion() {}
}
