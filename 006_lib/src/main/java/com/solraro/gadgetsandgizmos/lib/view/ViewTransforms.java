package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Frame conversions for view poses, forwarded to one swappable Provider. The default keeps
 * everything in plain world space; a physics integration registers a provider that accounts for
 * moving sub-levels (once: a second, different provider is refused).
 */
public final class ViewTransforms {
    public interface Provider {
        /** The world orientation of a rotation local to the block entity. */
        default Quaterniond orientation(BlockEntity be, Quaterniondc local, float partial) {
            return new Quaterniond(local);
        }

        /** The world position of a point local to the block entity. */
        default Vec3 position(BlockEntity be, Vec3 local, float partial) {
            return local;
        }

        /** The pose of the entity's eyes: yaw 0 looks along +Z, a positive pitch looks down. */
        default ViewPose entityPose(Entity entity, float partial) {
            Quaterniond orientation = new Quaterniond().rotationYXZ(Math.toRadians(180f - entity.getViewYRot(partial)),
                    Math.toRadians(-entity.getViewXRot(partial)), 0);
            return new ViewPose(entity.getEyePosition(partial), orientation, 70);
        }

        /** A world point in the local frame named by scope (a sub-level id); world space when null. */
        default Vec3 localPosition(Level level, @Nullable UUID scope, Vec3 world) {
            return world;
        }

        /** Receives the client's per-frame body poses; plain world space has none. */
        default void clientPoses(BiFunction<?, Float, ?> poses) {
        }
    }

    private static final Provider PLAIN = new Provider() {};
    private static volatile Provider provider = PLAIN;

    private ViewTransforms() {
    }

    public static synchronized void register(Provider provider) {
        Objects.requireNonNull(provider, "provider");
        if (ViewTransforms.provider != PLAIN && ViewTransforms.provider != provider) {
            throw new IllegalStateException("A view transform provider is already registered");
        }
        ViewTransforms.provider = provider;
    }

    public static ViewPose entityPose(Entity entity, float partial) {
        return provider.entityPose(entity, partial);
    }

    public static Vec3 localPosition(Level level, @Nullable UUID scope, Vec3 world) {
        return scope == null ? world : provider.localPosition(level, scope, world);
    }
}
