/*
 * Renders a single mob of one type at the current pose without spawning it. The entity is built
 * lazily on the first client-side render call and kept behind a weak reference. It is rebuilt
 * whenever that reference has been cleared or the level has changed.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Draws one entity inside a block's local pose without adding it to the world.
 */
public final class ContainedEntityRenderer<T extends Mob> {
    private final EntityType<T> type;
    /**
     * Runs once for each newly created entity, after the no-AI, no-gravity and silent flags are
     * set, so it may override them.
     */
    private final Consumer<? super T> setup;
    private WeakReference<T> cached = new WeakReference<>(null);

    public ContainedEntityRenderer(EntityType<T> type) {
        this(type, entity -> {});
    }

    public ContainedEntityRenderer(EntityType<T> type, Consumer<? super T> setup) {
        this.type = Objects.requireNonNull(type, "Entity type is missing");
        this.setup = Objects.requireNonNull(setup, "Entity setup is missing");
    }

    public void render(
            Level level,
            int age,
            float partialTick,
            float yaw,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // Does nothing on a server level or with no level.
        if (level == null || !level.isClientSide) return;
        T entity = cached.get();
        if (entity == null || entity.level() != level) {
            entity = type.create(level);
            // Returns without caching when the type cannot be created, so the next call tries
            // again.
            if (entity == null) return;
            entity.setNoAi(true);
            entity.setNoGravity(true);
            entity.setSilent(true);
            setup.accept(entity);
            cached = new WeakReference<>(entity);
        }

        entity.tickCount = age;
        entity.setYRot(yaw);
        // Both current and previous rotations get the same yaw, so partial-tick interpolation
        // between them shows no turning.
        entity.yRotO = yaw;
        entity.yBodyRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yHeadRotO = yaw;
        entity.yHeadRot = yaw;
        Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(entity)
                .render(entity, yaw, partialTick, pose, buffers, light);
    }
}
