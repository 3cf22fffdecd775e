/*
 * Draws entity snapshots with ordinary entity renderers. Each snapshot is backed by a client-side
 * model entity and a ProjectionSmoothing, both cached by the snapshot id. Each render call
 * positions, rotates and draws every visible snapshot inside a HologramRenderScope, with buffers
 * wrapped so the output is tinted. At the end it drops cached models and smoothing for ids absent
 * from the list it was given. Player renderers are built once per skin model and kept until clear.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramEntity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renders entity snapshots through ordinary entity renderers with a hologram-only transform. */
public final class HologramEntityRenderer {
    /**
     * Model entities by snapshot id, pruned at the end of each render call to the ids in that
     * call's list.
     */
    private final Map<UUID, Entity> models = new HashMap<>();
    private final Map<UUID, ProjectionSmoothing> motion = new HashMap<>();
    /**
     * This class's own player renderers, one per skin model, built from a context made of the
     * game's shared renderers.
     */
    private final Map<PlayerSkin.Model, PlayerRenderer> players = new EnumMap<>(PlayerSkin.Model.class);

    public void render(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final List<HologramEntity> snapshots,
            final float partialTicks
    ) {
        render(poses, buffers, origin, snapshots, partialTicks, entity -> true);
    }

    public void render(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final List<HologramEntity> snapshots,
            final float partialTicks,
            final Predicate<Entity> visible
    ) {
        // Adapts the one-argument filter to the two-argument form by ignoring the snapshot.
        render(poses, buffers, origin, snapshots, partialTicks, (snapshot, entity) -> visible.test(entity));
    }

    public void render(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final List<HologramEntity> snapshots,
            final float partialTicks,
            final BiPredicate<HologramEntity, Entity> visible
    ) {
        try (HologramRenderScope scope = HologramRenderScope.enter()) {
            renderEntities(poses, buffers, origin, snapshots, partialTicks, visible);
        }
    }

    private void renderEntities(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final List<HologramEntity> snapshots,
            final float partialTicks,
            final BiPredicate<HologramEntity, Entity> visible
    ) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Ids seen in this call, including snapshots filtered out below, so hidden snapshots keep
        // their model and smoothing.
        final HashSet<UUID> retained = new HashSet<>();
        for (final HologramEntity snapshot : snapshots) {
            retained.add(snapshot.id());
            // Players are matched on the type path alone and built as RemotePlayer with the
            // snapshot's name; other types come from the registry. If create returns null, nothing
            // is cached, so creation is tried again on the next call.
            final Entity entity = this.models.computeIfAbsent(
                    snapshot.id(),
                    id -> snapshot.type().getPath().equals("player")
                            ? new RemotePlayer(mc.level, new GameProfile(id, snapshot.name()))
                            : BuiltInRegistries.ENTITY_TYPE.get(snapshot.type()).create(mc.level)
            );
            if (entity == null || !visible.test(snapshot, entity)) {
                continue;
            }
            // Set to the snapshot id on every draw.
            entity.setUUID(snapshot.id());
            // Smoothing takes time in seconds, which is game ticks plus the partial tick over 20.
            // Example: tick 100 with partial 0.5 gives 5.025.
            final Vec3 point = this.motion.computeIfAbsent(snapshot.id(), ignored -> new ProjectionSmoothing())
                    .update(snapshot.pos(), (mc.level.getGameTime() + partialTicks) / 20.0);
            entity.setPos(point);
            entity.setYRot(snapshot.yaw());
            // Old and current yaw are set equal, so renderers that interpolate between them see no
            // turn within the frame.
            entity.yRotO = snapshot.yaw();
            // The tick count follows world time, so age-driven animations keep advancing.
            entity.tickCount = (int) mc.level.getGameTime();
            if (entity instanceof final LivingEntity living) {
                living.yBodyRot = living.yBodyRotO = snapshot.yaw();
            }
            final EntityRenderer<? super Entity> renderer = this.renderer(mc, entity);
            final ResourceLocation texture = renderer.getTextureLocation(entity);
            // The texture is taken per entity so that the translucent replacement type draws with
            // the right texture.
            final MultiBufferSource ghost = hologramBuffers(buffers, texture);
            poses.pushPose();
            poses.translate(point.x - origin.x, point.y - origin.y, point.z - origin.z);
            try {
                renderer.render(entity, snapshot.yaw(), partialTicks, poses, ghost, LightTexture.FULL_BRIGHT);
            } finally {
                poses.popPose();
            }
        }
        // Forgets models and smoothing for ids not in this call's list; a reappearing id starts
        // from a new entity and fresh smoothing.
        this.models.keySet().retainAll(retained);
        this.motion.keySet().retainAll(retained);
    }

    /**
     * Drops all cached models, smoothing and player renderers; they are rebuilt lazily on the next
     * render.
     */
    public void clear() {
        this.models.clear();
        this.motion.clear();
        this.players.clear();
    }

    /**
     * Players use this class's own PlayerRenderer for their skin model, with slim arms for SLIM;
     * all other entities use the dispatcher's renderer.
     */
    private <T extends Entity> EntityRenderer<? super T> renderer(final Minecraft mc, final T entity) {
        if (entity instanceof final AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) this.players.computeIfAbsent(
                    player.getSkin().model(),
                    model -> new PlayerRenderer(new EntityRendererProvider.Context(
                            mc.getEntityRenderDispatcher(),
                            mc.getItemRenderer(),
                            mc.getBlockRenderer(),
                            mc.gameRenderer.itemInHandRenderer,
                            mc.getResourceManager(),
                            mc.getEntityModels(),
                            mc.font
                    ), model == PlayerSkin.Model.SLIM)
            );
        }
        return mc.getEntityRenderDispatcher().getRenderer(entity);
    }

    /**
     * Entity-format types become a translucent, culled entity type with the given texture, and
     * other types keep their own. Every buffer handed out gets a new Tint.
     */
    static MultiBufferSource hologramBuffers(final MultiBufferSource buffers, final ResourceLocation texture) {
        return type -> new Tint(
                buffers.getBuffer(
                        type.format() == DefaultVertexFormat.NEW_ENTITY
                                ? RenderType.entityTranslucentCull(texture)
                                : type
                )
        );
    }

    /** Blends vertex colours toward a translucent cyan. */
    private record Tint(VertexConsumer target) implements VertexConsumer {
        @Override
        public void addVertex(
                final float x,
                final float y,
                final float z,
                final int color,
                final float u,
                final float v,
                final int overlay,
                final int light,
                final float normalX,
                final float normalY,
                final float normalZ
        ) {
            // Same averaging as the block tint but with a lower red target, and the caller's light
            // passes through unchanged. Example: white 0xFFFFFFFF gives r 142, g 212, b 247 and a
            // 191.
            final int r = (((color >> 16) & 0xff) + 30) / 2;
            final int g = (((color >> 8) & 0xff) + 170) / 2;
            final int b = ((color & 0xff) + 240) / 2;
            final int a = (color >>> 24) * 3 / 4;
            this.target.addVertex(
                    x, y, z, (a << 24) | (r << 16) | (g << 8) | b, u, v, overlay, light, normalX, normalY, normalZ
            );
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            this.target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            // The piecewise colour path gets the same mix as the bulk addVertex.
            this.target.setColor((r + 30) / 2, (g + 170) / 2, (b + 240) / 2, a * 3 / 4);
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            this.target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            this.target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            this.target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            this.target.setNormal(x, y, z);
            return this;
        }
    }
}
